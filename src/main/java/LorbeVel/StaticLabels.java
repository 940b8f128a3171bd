package LorbeVel;

/**
 * Implements the Labeled2 interface with two fixed values.
 */
public class StaticLabels implements Labeled2 {

  public StaticLabels() {
    // Both values are fixed strings assigned here and never changed, since the fields are final.
    this.name = "CKFyEjzp4Ic/0TrIXX4+UjElQGX+0JoKoOLGz76sCi//901XUgp3NhxBw52uoBmXSuWj0WWQoOVpQehPVL0MQfm1UVvxvA/R52GdNySE4u4=";

    this.description = "kcqxgrKS8HemV8Kw7VtLI7fm0txWllyr0X60TB/tH+Q=";

  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public String getDescription() {
    return this.description;
  }

  private final String name;
  private final String description;
}
