package LorbeVel;

class ItemRange {
  /**
   * -1 in start and end means unset.
   */
  public int end = -1;
  public CryptoUtil kind = null;
  public int start = -1;
  public TextBuffer3 value = null;
  public TextBuffer3 values = new TextBuffer3();
  public ItemRange(int s, int e, TextBuffer3 v) {
    start = s;
    end = e;
    value = v;
  }
}
