package LorbeVel;

public interface CharSink
{
  public abstract void write2(char[] cbuf, int off, int len)
    throws Exception;
  
  public abstract void flush()
    throws Exception;
}
