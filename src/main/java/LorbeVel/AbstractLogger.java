package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Common logging facade that lets subclasses provide their own sink.
 */
public abstract class AbstractLogger implements Logger4
{
    /**
     * Logical category for log messages.
     */
    protected final String category;

    /**
     * Allowed log level (messages with a level greater than this are ignored).
     */
    protected int level;

    /**
     * Enabled category names.
     */
    protected HashMap<String, String> enabledNames;

    /**
     * Known category names; when empty the global default names are used.
     */
    protected String[] defaultCategories;

    /**
     * Creates a logger bound to a specific category.
     *
     * @param category Category identifier
     */
    public AbstractLogger(String category)
    {
        this.category = category;
    }

    /**
     * Applies a filter specification to select active categories.
     *
     * @param filterSpec Category filter specification
     */
    public void applyFilterSpec(String filterSpec)
    {
        String[] tokens = StringUtils.split(filterSpec, true, ';');
        ArrayList<String> includes = new ArrayList<>();
        ArrayList<String> excludes = new ArrayList<>();
        boolean includeDefaults = false;

        for (int i = 0; i < tokens.length; i++)
        {
            String entry = tokens[i].trim();
            if (entry.startsWith("-"))
            {
                String pattern = entry.substring(1);
                if (pattern.length() > 0)
                {
                    excludes.add(pattern);
                }
            }
            else
            {
                if (entry.startsWith("+"))
                {
                    entry = entry.substring(1);
                }

                if (StringUtils.equalsIgnoreCase(entry, "DEFAULT"))
                {
                    includeDefaults = true;
                }
                else if (entry.length() > 0)
                {
                    includes.add(entry);
                }
            }
        }

        if (includes.size() == 0 && excludes.size() > 0)
        {
            includeDefaults = true;
        }

        String[] categories = (defaultCategories != null && defaultCategories.length > 0)
                ? defaultCategories : LogCategory.getDefaultNames();

        if (includeDefaults)
        {
            String[] defaults = categories;
            for (String value : defaults)
            {
                includes.add(value);
            }
        }
        else
        {
            ArrayList<String> expanded = new ArrayList<>();
            for (String pattern : includes)
            {
                String[] matches = expandPattern(pattern, categories);
                for (String value : matches)
                {
                    expanded.add(value);
                }
            }
            includes = expanded;
        }

        ArrayList<String> excluded = new ArrayList<>();
        for (String pattern : excludes)
        {
            String[] matches = expandPattern(pattern, categories);
            for (String value : matches)
            {
                excluded.add(value);
            }
        }

        ArrayList<String> filtered = new ArrayList<>();
        for (String candidate : includes)
        {
            boolean skip = false;
            for (String value : excluded)
            {
                if (StringUtils.equalsIgnoreCase(candidate, value))
                {
                    skip = true;
                    break;
                }
            }

            if (!skip)
            {
                filtered.add(candidate);
            }
        }

        enabledNames = new HashMap<>();
        for (String def : filtered)
        {
            enabledNames.put(StringUtils.normalizeKey(def), def);
        }
    }

    private static String[] expandPattern(String pattern, String[] defaults)
    {
        if (StringUtils.isNullOrEmpty(pattern))
        {
            return new String[0];
        }

        // Qualified names are taken as they are
        if (pattern.indexOf(".") != -1)
        {
            return new String[] { pattern };
        }

        ArrayList<String> matches = new ArrayList<>();
        for (String def : defaults)
        {
            if (StringUtils.startsWith(def, pattern, true))
            {
                matches.add(def);
            }
        }

        return matches.toArray(new String[0]);
    }

    /**
     * Returns the configured log level.
     *
     * @return The configured level
     */
    @Override
    public int getLevel()
    {
        return level;
    }

    /**
     * Indicates whether a message with the given level is loggable.
     *
     * @param msgLevel The message level
     * @param category Category identifier
     * @return True if the logger is ready for the given level and category
     */
    @Override
    public boolean isLoggable(int msgLevel, LogCategory category)
    {
        if (msgLevel > level)
        {
            return false;
        }

        if (!isReady())
        {
            return false;
        }

        if (category == null)
        {
            return true;
        }
        else
        {
            return (enabledNames == null || enabledNames.size() == 0) ? true
                    : enabledNames.containsKey(category.getKey());
        }
    }

    /**
     * Logs a message lazily when the level is enabled.
     *
     * @param msgLevel The message level
     * @param msgCategory Category identifier for message
     * @param message Supplier of the message text
     */
    @Override
    public void log(int msgLevel, LogCategory msgCategory, MessageSupplier message)
    {
        try
        {
            if (message == null || !isLoggable(msgLevel, msgCategory))
            {
                return;
            }
            else
            {
                String msg = message.get();
                StringBuilder sb = new StringBuilder();
                appendPrefix(sb);

                if (msgCategory != null)
                {
                    msgCategory = withCategory(msgCategory);
                    msgCategory.appendTo(sb);
                }

                sb.append(msg);
                writeMessage(msgLevel, sb.toString());
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Logs a message when the level is enabled.
     *
     * @param msgLevel The message level
     * @param msgCategory Category identifier for message
     * @param logString Message text
     * @param params Optional format arguments
     */
    @Override
    public void log(int msgLevel, LogCategory msgCategory, String logString, Object ... params)
    {
        if (!isLoggable(msgLevel, msgCategory))
        {
            return;
        }
        try
        {
            boolean hasCategory = msgCategory != null;
            boolean hasParams = params != null && params.length > 0;

            StringBuilder sb = new StringBuilder();
            appendPrefix(sb);

            if (hasCategory)
            {
                msgCategory = withCategory(msgCategory);
                msgCategory.appendTo(sb);
            }

            if (hasParams)
            {
                sb.append(StringUtils.format(logString, true, params));
            }
            else
            {
                // no parameters - append the text as is.
                sb.append(logString);
            }

            writeMessage(msgLevel, sb.toString());
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Logs a hexdump of the supplied byte array.
     *
     * @param msgLevel The message level
     * @param msgCategory Category identifier for message
     * @param buffer Buffer containing raw data
     * @param offset Start offset in buffer
     * @param length Exclusive end index in buffer
     */
    @Override
    public void dump(int msgLevel, LogCategory msgCategory, byte[] buffer, int offset, int length)
    {
        if (!isLoggable(msgLevel, msgCategory))
        {
            return;
        }
        try
        {
            StringBuilder sb = new StringBuilder();
            appendPrefix(sb);
            sb.append("\r\n");

            int startOffset = 1;
            int bufLen = length;
            int bufOffset = offset;

            while (bufOffset < bufLen)
            {
                int byteCount = 1;
                while (true)
                {
                    if (bufOffset >= bufLen || byteCount > 0x1000 /*4096*/)
                    {
                        break;
                    }
                    byte b = buffer[bufOffset++];
                    sb.append(HEX_DIGITS[((b >>> 4) & 0x0F)]);
                    sb.append(HEX_DIGITS[b & 0x0F]);
                    sb.append(" ");
                    if (byteCount % 16 == 0)
                    {
                        sb.append("\r\n");
                    }
                    byteCount++;
                }

                log(msgLevel, msgCategory, sb.toString());
                sb.setLength(0);
                sb.append("\r\n");

                if (startOffset == 1 && msgCategory != null)
                {
                    msgCategory = msgCategory.withName(msgCategory.getName() + " (Continued)");
                }
                startOffset = 0;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Logs a throwable's message and root cause when the level is enabled.
     *
     * @param msgLevel The message level
     * @param msgCategory Category identifier for message
     * @param throwable Error to log
     */
    @Override
    public void log(int msgLevel, LogCategory msgCategory, Throwable throwable)
    {
        if (msgLevel != 0 && !isLoggable(msgLevel, msgCategory))
        {
            return;
        }

        if (throwable == null)
        {
            return;
        }

        if (throwable instanceof HttpException)
        {
            ((HttpException) throwable).logTo(this, msgCategory);
            return;
        }

        try
        {
            String name = throwable.getClass().getName();
            log(msgLevel, msgCategory, StringUtils.getMessage(throwable) + "\r\n" + name + "\r\n" + formatCause(throwable));
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Applies the logger category when the category is not explicitly set.
     *
     * @param msgCategory Category to resolve
     * @return Category with default value applied when needed
     */
    protected LogCategory withCategory(LogCategory msgCategory)
    {
        if (msgCategory.getSource() == null && !this.category.equals(""))
        {
            msgCategory = msgCategory.withSource(this.category);
        }
        return msgCategory;
    }

    /**
     * Writes the actual log message to the sink.
     *
     * @param level Message level
     * @param message Message payload
     */
    protected abstract void writeMessage(int level, String message);

    /**
     * Indicates whether the logger is ready to accept messages.
     *
     * @return True when logging is active
     */
    protected abstract boolean isReady();

    /**
     * Adds any custom prefixes before the category.
     *
     * @param sb Builder receiving the prefix
     */
    protected void appendPrefix(StringBuilder sb)
    {
    }

    /**
     * Formats the root cause for a throwable.
     *
     * @param throwable Error to describe
     * @return Root cause string
     */
    protected String formatCause(Throwable throwable)
    {
        Throwable cause = throwable;
        while (cause.getCause() != null)
        {
            cause = cause.getCause();
        }
        return StringUtils.getStackTrace(cause);
    }

    /**
     * Hex digit lookup table.
     */
    protected static final char[] HEX_DIGITS =
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
}
