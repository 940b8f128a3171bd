package LorbeVel;

/**
 * Name and value start empty rather than null.
 */
public class ConnectionSettings4 extends BaseAttribute {
  private String name = "";
  private String value = "";

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

}
