package LorbeVel;

/**
 * Selector built on the shared StaticLabels factory.
 */
public class LicenseInfo2018Provider extends ConditionalSelector {

  public LicenseInfo2018Provider() {
    super(factory);
  }

  /**
   * A single static instance, shared by every provider object.
   */
  public static final Labeled2 factory = new StaticLabels();

}
