package LorbeVel;

public class StateHolder2 implements Cloneable
{
  private TextBuffer3 state1 = new TextBuffer3();
  private TextBuffer3 state2 = new TextBuffer3();
  private TextBuffer3 state3 = new TextBuffer3();
  private TextBuffer3 state4 = new TextBuffer3();
  private TextBuffer3 label = new TextBuffer3();

  /**
   * Returns the label's text.
   */
  public String getLabel()
  {
    return this.label.getText();
  }

  /**
   * The clone is shallow, so it shares the five TextBuffer3 instances with the original.
   */
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}
