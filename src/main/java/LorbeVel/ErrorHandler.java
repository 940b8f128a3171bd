package LorbeVel;

class ErrorHandler implements CharSink
{
  private ResourceLoader target;
  private boolean done = false;
  private int remaining = 4096;
  
  /**
   * Constructs error handler with specified resource loader.
   * @param target resource loader.
   */
  ErrorHandler(ResourceLoader target) {
    this.target = target;
  }
  
  /**
   * Counts the written chars and closes the target once 4096 chars have been written.
   * @param source source array.
   * @param index  index from.
   * @param length chars written.
   * @throws Exception error closing the target.
   */
  @Override
  public void write(char[] source, int index, int length) throws Exception
  {
    if (done) {
      return;
    }
    remaining -= length;
    if (remaining <= 0) {
      target.close();
    }
  }

  /**
   * Does nothing.
   * @throws Exception never.
   */
  @Override
  public void flush() throws Exception {}
}
