package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExceptionFactory implements StringTransformer
{
    public static ExceptionFactory instance = new
        ExceptionFactory();

    private Hashtable<String,
        String> messageCache = null;

    protected ExceptionFactory()
    {
        messageCache = new
            Hashtable<String, String>();
    }

    @Override
    public String transform(String name, String value)
    {
        if (name.equals(MessageUtil.DOMAIN))
        {
            String message = messageCache.get(value);

            if (!StringUtils.isEmpty(message))
                return message;
        }

        return value;
    }

    public static HttpErrorException newException(
        int errorCode, String messageTemplate,
        Object... args)
    {
        return newException(errorCode,
            ErrorCategory.DATA_SOURCE, messageTemplate, args);
    }

    public static HttpErrorException newException(
        int errorCode, ErrorCategory category,
            String messageTemplate, Object... args)
    {
        return ErrorFactory2.create(buildException(errorCode,
            category, messageTemplate, args));
    }

    public static HttpErrorException newException(
        int errorCode, ErrorCategory category,
        String messageTemplate, ArrayList<String[]> details, Object... args)
    {
        return ErrorFactory2.create(
            buildException(errorCode, category, messageTemplate,  details, args));
    }

    /** The exception the described error makes (ErrorFactory2.create). */
    public static HttpErrorException create(ErrorBuilder error)
    {
        return ErrorFactory2.create(error);
    }

    /** The error as the driver's exception (ErrorFactory2.wrap). */
    public static ODataException wrap(Throwable error)
    {
        return ErrorFactory2.wrap(error);
    }

    public static DataSourceException buildException(
        int errorCode, ErrorCategory category,
        String messageTemplate, Object... args)
    {
        // Messages pass through the shared instance, which replaces a template with a cached text
        // when one exists.
        return new DataSourceException.Builder().
            setCode(errorCode).
                setCategory(category).setMessage(ExceptionFactory.instance,
                messageTemplate, args).build();
    } 
    
    /**
     * Builds a DataSourceException with details.
     * 
     * @param errorCode error code
     * @param category error category
     * @param messageTemplate message template
     * @param details List of details, each detail a 2-element string array
     * @param args message parameters
     * @return the built exception
     */
    public static DataSourceException buildException(
        int errorCode, ErrorCategory category,
        String messageTemplate, ArrayList<String[]> details, Object... args)
    {
        
        DataSourceException.Builder builder =
            new DataSourceException.Builder().
                setCode(errorCode).
                    setCategory(category).setMessage(ExceptionFactory.instance,
                    messageTemplate, args);
        
        // Details that are not exactly two strings are skipped silently.
        if (details != null && details.size() > 0)
            for (String[] item : details)
                if (item.length == 2)
                    builder.addDetail(item[0], item[1]);
        
        return builder.build();
    }

}
