package LorbeVel;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes log data to a file named from templates and optionally also forwards it to a TextSink.
 */
class FileLogger implements MessageLogger
{
  /**
   * Static, so the duplicate-name search is serialised across all instances.
   */
  private static Object lock = new Object(); // guards the creation of log files
  private String activeFile = ""; // base path of the created log file,
                                  // or "" if no log file was created yet
  private String directory = "";
  private String directoryTemplate = "";
  private boolean enabled = false;
  private String fileNameTemplate = "%Timestamp%";
  private boolean deleteExisting = false;
  private TextSink sink = null; // optional external sink to get the data
  private boolean ignoreErrors = false; // ignore error conditions

  private static String defaultText = "";
  private static int counter = 0;

  public static String timestamp()
  {
    return DateFormatter.formatNow("yyyy-MM-dd-HH-mm-ss-SSS");
  }

  public FileLogger(TextSink sink)
  {
    this.sink = sink;
  }

  public void resetActiveFile()
  {
    activeFile = "";
  }

  // returns true if there's a log file already activated
  public boolean isActive()
  {
    // An empty activeFile means openLogFile has not yet succeeded.
    return !activeFile.equals("");
  }

  public boolean isDirectoryTemplateEmpty()
  {
    return directoryTemplate.length() == 0;
  }

  public boolean isIgnoreErrors()
  {
    return ignoreErrors;
  }

  public void setIgnoreErrors(boolean ignoreErrors)
  {
    this.ignoreErrors = ignoreErrors;
  }

  public String getActiveFile()
  {
    return activeFile;
  }

  // returns the directory path - either the one retained when the log file was created,
  // or the directoryTemplate if no log file is active.
  public String getDirectoryPath()
  {
    if (isActive())
    {
      return directory;
    }
    else
    {
      return directoryTemplate;
    }
  }

  public String getDirectoryTemplate()
  {
    return directoryTemplate;
  }

  public void setDirectoryTemplate(String directoryTemplate)
  {
    this.directoryTemplate = directoryTemplate;
  }

  public String getFileNameTemplate()
  {
    return fileNameTemplate;
  }

  public void setFileNameTemplate(String fileNameTemplate)
  {
    this.fileNameTemplate = fileNameTemplate;
  }

  public boolean isDeleteExisting()
  {
    return deleteExisting;
  }

  public void setDeleteExisting(boolean deleteExisting)
  {
    this.deleteExisting = deleteExisting;
  }

  public void writeText(String extension, String data) throws SshException
  {
    // Empty text is dropped before the file and the sink are reached.
    if (data == null || data.length() == 0)
    {
      return;
    }
    byte[] bytes = StringUtil.getBytes(data);
    appendToFile(extension, bytes, 0, bytes.length);
    sendToSink(extension, bytes, 0, bytes.length, true);
  }

  public void writeBytes(String extension, byte[] bytes) throws SshException
  {
    writeRange(extension, bytes, 0, bytes.length);
  }

  public void writeRange(String extension, byte[] bytes, int offset, int length) throws SshException
  {
    if (bytes == null || offset >= bytes.length || length <= 0)
    {
      return;
    }
    // Length is clamped to the bytes left; for example, 10 bytes from offset 7 with length 8
    // writes 3.
    int amplified = Math.min(bytes.length - offset, length);
    if (amplified <= 0)
    {
      return;
    }
    appendToFile(extension, bytes, offset, amplified);
    sendToSink(extension, bytes, offset, amplified, false);
  }

  public void openLogFile() throws SshException
  {
    // construct directory path
    directory = expandTemplate(sink, directoryTemplate);

    // create directories
    String newLog = directory;

    try
    {
      // The canonical path gets a trailing separator so that the file name can be appended
      // directly.
      newLog = new java.io.File(newLog).getCanonicalPath();

      if (!newLog.endsWith("" + File.separatorChar))
      {
        newLog += File.separatorChar;
      }

      new java.io.File(newLog).mkdirs();
    }
    catch (Exception ex)
    {
      // With ignoreErrors, failure leaves activeFile unchanged and logging stays inactive.
      if (ignoreErrors)
      {
        return;
      }
      String m = "Cannot create log directory \"" + newLog + "\": " + SshException.describe(ex);
      throw new SshException(701, m);
    }

    // construct the log file name
    String prototype = fileNameTemplate;
    // An empty file name template falls back to a timestamp.
    if (prototype == null || prototype.length() <= 0)
    {
      prototype = "%Timestamp%";
    }
    String logDir = newLog;
    String name = expandTemplate(sink, prototype);
    newLog += name;

    // search for duplicates
    synchronized (lock)
    {
      File file = new File(newLog + ".log");
      try
      {
        // The name is taken by creating the file, so two loggers with the same name cannot claim
        // the same file.
        boolean created = !file.exists();
        if (created)
        {
          created = file.createNewFile();
        }
        if (!created)
        {
          // duplicate log file names...
          // let's try to append -2, -3, -4, etc. for the duplicates
          boolean recreated = false;
          int i = 2;
          // Suffixes -2 through -2000 are tried; for example, "x.log" taken gives "x-2.log".
          for (; i <= 2000; ++i)
          {
            file = new File(newLog + "-" + i + ".log");

            if (!file.exists() && file.createNewFile())
            {
              recreated = true;
              break;
            }
          }

          if (!recreated)
          {
            if (ignoreErrors)
            {
              return;
            }
            String m = "Cannot create log file in directory \"" + logDir + "\": "
                + "access denied or too many duplicate logs detected.";
            throw new SshException(701, m);
          }
          // activeFile is stored without ".log", because writes append their own extension.
          newLog += "-" + i;
        }
      }
      catch (Exception ex)
      {
        if (ignoreErrors)
        {
          return;
        }
        String m = "Cannot create log file in directory \"" + logDir + "\": " + SshException.describe(ex);
        throw new SshException(701, m);
      }
    }

    // good, names are initialized
    activeFile = newLog;

    // delete the log file if requested
    if (deleteExisting)
    {
      try
      {
        (new File(activeFile + ".log")).delete();
      }
      catch (Exception ex)
      {
      }
    }
  }

  // expands %macro% placeholders in the template;
  // templates shorter than two characters are returned as is
  private String expandTemplate(TextSink sink, String template)
  {
    if (template == null || template.length() <= 1)
    {
      return template;
    }

    StringBuffer result = new StringBuffer();
    StringBuffer macroText = new StringBuffer();
    boolean inMacro = false;

    char[] chars = template.toCharArray();
    for (int i = 0; i < chars.length; ++i)
    {
      char c = chars[i];
      if (inMacro)
      {
        if (c == '%')
        {
          inMacro = false;
          String macro = macroText.toString();
          macroText.setLength(0);

          if (macro.equalsIgnoreCase("Timestamp"))
          {
            result.append(timestamp());
          }
          else if (macro.equalsIgnoreCase("Date"))
          {
            result.append(DateFormatter.formatNow("yyyy-MM-dd"));
          }
          else if (macro.toLowerCase().startsWith("date:"))
          {
            result.append(DateFormatter.formatNow(macro.substring(5)));
          }
          else if (sink.appendMacro(result, macro))
          {
          }
          else
          {
            // An unknown macro is emitted with its leading '%' and the closing '%' starts a new
            // macro, so "%foo%bar%" keeps its text.
            result.append('%' + macro);
            inMacro = true;
          }
        }
        else
        {
          // accumulate
          macroText.append(c);
        }
      }
      else if (c == '%')
      {
        inMacro = true;
      }
      else
      {
        // copy anyway
        result.append(c);
      }
    }
    // An unclosed macro is flushed as literal '%' followed by the collected text.
    if (inMacro)
    {
      result.append('%');
    }
    if (macroText.length() > 0)
    {
      result.append(macroText.toString());
    }

    return result.toString();
  }

  private String normalizeExtension(String extension)
  {
    // Throws on an empty extension; ".log" becomes "LOG".
    if (extension.charAt(0) == '.')
    {
      return extension.substring(1).toUpperCase();
    }
    else
    {
      return extension.toUpperCase();
    }
  }

  private void appendToFile(String extension, byte[] bytes, int offset, int length)
  {
    // Nothing is written to a file until openLogFile has succeeded.
    if (activeFile.length() == 0)
    {
      return;
    }

    FileOutputStream fs = null;

    try
    {
      // The file is reopened in append mode for every write and closed in the finally block.
      fs = new FileOutputStream(activeFile + extension, true);
      fs.write(bytes, offset, length);
    }
    catch (Exception ex)
    {
      if (ignoreErrors)
      {
        return;
      }
      String m = "Unable to write log file " + activeFile + ": " + SshException.describe(ex);
      throw new SshException(701, m);
    }
    finally
    {
      if (fs != null)
      {
        try
        {
          fs.close();
        }
        catch (Exception ignored)
        {
        }
      }
    }
  }

  // for text, strips leading and trailing CRLFs before passing the data to the sink
  private void sendToSink(String extension, byte[] bytes, int offset, int length, boolean compressText)
  {
    if (sink == null)
    {
      return;
    }
    if (compressText)
    {
      // Leading CRLF pairs are removed first, then trailing ones, until neither end has one.
      while (length >= 2)
      {
        if (bytes[offset] == ConfigurableProcessor.CRLF[0] && bytes[offset + 1] == ConfigurableProcessor.CRLF[1])
        {
          offset += 2;
          length -= 2;
        }
        else if (bytes[offset + length - 2] == ConfigurableProcessor.CRLF[0]
          && bytes[offset + length - 1] == ConfigurableProcessor.CRLF[1])
        {
          length -= 2;
        }
        else
        {
          break;
        }
      }
      if (length <= 0)
      {
        return;
      }
    }
    // The caller's array is passed as is only when the whole array is sent.
    if (offset == 0 && length == bytes.length)
    {
      sink.write(normalizeExtension(extension), bytes);
    }
    else
    {
      byte[] truncated = new byte[length];
      System.arraycopy(bytes, offset, truncated, 0, length);
      sink.write(normalizeExtension(extension), truncated);
    }
  }

  @Override
  public void logBinary(String suffix, byte[] b, int offset, int count)
  {
    writeRange(".dat" + suffix, b, offset, count);
  }

  @Override
  public void logBytes(String suffix, byte[] b, int offset, int count)
  {
    writeRange(suffix, b, offset, count);
  }

  @Override
  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean value)
  {
    this.enabled = value;
  }

  @Override
  public int getLevel()
  {
    // Level is 3 when enabled and 1 otherwise.
    return enabled ? 3 : 1;
  }

  @Override
  public void logMessage(int type, String message, String context)
  {
    if (enabled)
    {
      // A line feed is appended only when the message does not already end with "\n".
      if (!message.endsWith("\n"))
      {
        message += "\r\n";
      }
      writeBytes(".log", StringUtil.getTextBytes(message));
    }
  }
}
