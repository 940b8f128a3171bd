package LorbeVel;

/**
 * Selector built on the shared LicenseInfo2018 factory.
 */
public class LicenseInfo2018Provider extends ConditionalSelector {

  public LicenseInfo2018Provider() {
    super(factory);
  }

  /**
   * A single static instance, shared by every provider object.
   */
  public static final Labeled2 factory = new LicenseInfo2018();

}
