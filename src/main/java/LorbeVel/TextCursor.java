package LorbeVel;

/**
 * A position within a character source.
 */
class TextCursor
{
  /**
   * Copies share the same source, so writes through one are seen by all; only the position is
   * independent.
   */
  public CharSource source;
  public int position;

  public TextCursor(CharSource source, int pos)
  {
    this.source = source;
    this.position = pos;
  }

  public int getPosition()
  {
    return position;
  }

  public void setPosition(int pos)
  {
    this.position = pos;
  }

  public void advance(int posInc)
  {
    this.position += posInc;
  }

  /**
   * Reads at the current position with no bounds check of its own.
   */
  public char currentChar()
  {
    return this.source.charAt(this.position);
  }
  
  public void writeChar(char c) 
  {
    this.source.setCharAt(this.position, c);
  }

  public TextCursor copy()
  {
    return new TextCursor(this.source, this.position);
  }

  public static TextPosition toTextPosition(TextCursor sc)
  {
    return new TextPosition(sc.source, sc.position);
  }

  public static RecordCursor2 toRecordCursor(TextCursor sc)
  {
    // This is the only converter that accepts a null cursor.
    if (sc == null) return null;
    return new RecordCursor2(sc.source, sc.position);
  }

  public static PersistentNode toPersistentNode(TextCursor sc)
  {
    return new PersistentNode(sc.source, sc.position);
  }
}
