package LorbeVel;

/**
 * Adds no behaviour of its own; both constructors pass straight through to MarkupText.
 */
public class BaseText extends MarkupText
{
  /**
   * Initializes the object with an empty text.
   */
  public BaseText()
  {
    super();
  }

  /**
   * Initializes the object with the given text value.
   *
   * @param  value  the text value
   */
  public BaseText(String value)
  {
    super(value);
  }
}
