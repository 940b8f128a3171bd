package LorbeVel;

/**
 * A value with an optional secondary text; hasSecondary tells a null secondary apart from an
 * absent one.
 */
public final class TextValue extends AddressBase implements CopyableObject
{
    private String value;
    private String secondary;
    private boolean hasSecondary;

    public TextValue(String value)
    {
        this.value = value;
        this.secondary = null;
        this.hasSecondary = false;
    }

  /**
   * The no-argument form starts with an empty string rather than null.
   */
  public TextValue() {
    this.value = "";
  }

    public TextValue(String value, String secondary)
    {
        this.value = value;
        this.secondary = secondary;
        this.hasSecondary = true;
    }

    public String getValue()
    {
        return value;
    }

    public String getSecondary()
    {
        return secondary;
    }

    public boolean hasSecondary()
    {
        return hasSecondary;
    }

    @Override
    public Object clone()
    {
        // The copy keeps whichever constructor form was used, so hasSecondary is preserved.
        if (hasSecondary)
            return new TextValue(value, secondary);
        return new TextValue(value);
    }
}
