package LorbeVel;

public class ExecutionState implements Cloneable {
  private int status;
  private TextBuffer3 bufferA = new TextBuffer3();
  private TextBuffer3 bufferB = new TextBuffer3();
  private TextBuffer3 bufferC = new TextBuffer3();
  private TextBuffer3 bufferD = new TextBuffer3();
  private boolean flag;
  private TextBuffer3 bufferE = new TextBuffer3();
  private TextBuffer3 bufferF = new TextBuffer3();
  private TextBuffer3 bufferG = new TextBuffer3();
  private int position;
  private TextBuffer3 bufferH = new TextBuffer3();
  private TextBuffer3 bufferI = new TextBuffer3();
  private TextBuffer3 bufferJ = new TextBuffer3();
  private TextBuffer3 bufferK = new TextBuffer3();
  private TextBuffer3 bufferL = new TextBuffer3();
  private TextBuffer3 bufferM = new TextBuffer3();
  private TextBuffer3 bufferN = new TextBuffer3();
  private TextBuffer3 bufferO = new TextBuffer3();
  private TextBuffer3 bufferP = new TextBuffer3();
  private long length;
  private int count;
  private TextBuffer3 bufferQ = new TextBuffer3();

  public ExecutionState() {
    reset();
  }

  /**
   * Every counter and buffer is cleared, so a reused instance starts like a new one.
   */
  public void reset() {
    this.status = 0;
    this.flag = false;
    this.position = 0;
    this.length = 0;
    this.count = 0;
    this.bufferA.clear();
    this.bufferB.clear();
    this.bufferC.clear();
    this.bufferD.clear();
    this.bufferE.clear();
    this.bufferF.clear();
    this.bufferG.clear();
    this.bufferH.clear();
    this.bufferI.clear();
    this.bufferJ.clear();
    this.bufferK.clear();
    this.bufferL.clear();
    this.bufferM.clear();
    this.bufferN.clear();
    this.bufferO.clear();
    this.bufferP.clear();
    this.bufferQ.clear();
  }

  public String getBufferA() {
    return this.bufferA.getText();
  }

  public String getBufferB() {
    return this.bufferB.getText();
  }

  /**
   * The clone is shallow, so it shares the same buffer objects as the original.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
