package LorbeVel;

public class TextValue extends AddressBase {
  private String value;

  public TextValue(String aValue) {
    value = aValue;
  }

  /**
   * The no-argument form starts with an empty string rather than null.
   */
  public TextValue() {
    this.value = "";
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
