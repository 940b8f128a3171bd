package LorbeVel;

/**
 * Selector built on the shared LicenseKeys factory.
 */
public class LicenseInfo2021Provider extends ConditionalSelector {

  public LicenseInfo2021Provider() {
    super(factory);
  }

  /**
   * A single static instance, shared by every provider object.
   */
  public static final Labeled2 factory = new LicenseKeys();
}
