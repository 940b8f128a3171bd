package LorbeVel;

/**
 * The owner of a FileLogger: it supplies the values of the %macro% placeholders the logger does not
 * know, and it is handed each block of log data the logger writes, with the file extension of
 * the log it belongs to (".log", ".err", ".dat"...).
 */
interface TextSink
{
  /**
   * Appends the value of the macro to result; false when the macro is not one of the owner's.
   */
  boolean appendMacro(StringBuffer result, String macro);

  void write(String extension, byte[] data);
}
