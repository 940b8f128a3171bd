package LorbeVel;

/**
 * Receives blocks of characters. Both calls may throw any exception.
 */
public interface CharSink
{
  public abstract void write(char[] cbuf, int off, int len)
    throws Exception;
  
  public abstract void flush()
    throws Exception;
}
