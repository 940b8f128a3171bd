package LorbeVel;

/**
 * Endpoint settings; the no-argument constructor gives empty strings, a zero timeout and disabled.
 */
public class NamedEndpoint extends BaseAttribute
{
  private String name;
  private long timeoutMillis;
  private String address;
  private String label;
  private String description;
  private String owner;
  private boolean enabled;

  public NamedEndpoint(String owner, String label, String name, long timeoutMillis, String address, String description, boolean enabled)
  {
    this.name = name;
    this.timeoutMillis = timeoutMillis;
    this.address = address;
    this.label = label;
    this.description = description;
    this.owner = owner;
    this.enabled = enabled;
  }

  public NamedEndpoint()
  {
    this.name = "";
    this.timeoutMillis = 0L;
    this.address = "";
    this.label = "";
    this.description = "";
    this.owner = "";
    this.enabled = false;
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  /**
   * Uses Object.clone, so the copy shares its String fields with the original.
   */
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}
