package LorbeVel;

/**
 * Plain holder that pairs a numeric code with its message text.
 */
class CodedMessage
{
  public int code;
  public String text;

  CodedMessage(int code, String text)
  {
    this.code = code;
    this.text = text;
  }
}
