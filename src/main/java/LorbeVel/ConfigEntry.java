package LorbeVel;

/**
 * A named, described setting. The secret flag marks values that should be treated as sensitive,
 * and the value stays null until it is set.
 */
class ConfigEntry
{
  private String value;
  private boolean secret;
  private String name;
  private String description;

  public String getName()
  {
    return this.name;
  }

  public String getDescription() {
    return this.description;
  }

  public String getValue() {
    return this.value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public boolean isSecret() {
    return this.secret;
  }

  public void setSecret(boolean secret) {
    this.secret = secret;
  }

  public ConfigEntry(String name, String description) {
    this.name = name;
    this.description = description;
  }
}
