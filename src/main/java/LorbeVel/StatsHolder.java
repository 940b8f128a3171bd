package LorbeVel;

class StatsHolder
  extends AlgorithmUrlMapper
{
  public boolean active;
  
  /**
   * reset needs the fields below; Java runs field initialisers before the constructor body, so
   * they are set by then.
   */
  public StatsHolder()
  {
    reset();
  }
  
  /**
   * Clears counters A to H and the timer; counterI is not touched here.
   */
  @Override
  public void reset()
  {
    this.counterA.reset();
    
    this.counterB.reset();
    
    this.counterC.reset();
    
    this.counterD.reset();
    
    this.counterE.reset();
    
    this.counterF.reset();
    
    this.counterG.reset();
    
    this.counterH.reset();
    
    this.timer.clear();
    
    this.active = false;
  }
  
  public TextBuffer3 counterA = new TextBuffer3();
  public TextBuffer3 counterB = new TextBuffer3();
  public TextBuffer3 counterC = new TextBuffer3();
  public TextBuffer3 counterD = new TextBuffer3();
  public TextBuffer3 counterE = new TextBuffer3();
  public TextBuffer3 counterF = new TextBuffer3();
  public TextBuffer3 counterG = new TextBuffer3();
  public TextBuffer3 counterH = new TextBuffer3();
  public TextBuffer3 counterI = new TextBuffer3();
  public StringList2 timer = new StringList2();
}
