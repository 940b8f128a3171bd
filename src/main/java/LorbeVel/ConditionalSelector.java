package LorbeVel;

public class ConditionalSelector implements ConfigSelector {
  private final Labeled2 primary;
  private final Labeled2 secondary;

  protected ConditionalSelector(Labeled2 primary) {
    this(primary, null);
  }

  protected ConditionalSelector(Labeled2 primary, Labeled2 secondary) {
    this.primary = primary;
    this.secondary = secondary;
  }

  /**
   * Returns secondary only when one was given and the source is a secondary config; otherwise
   * primary.
   */
  public Labeled2 select(SchemaAccess source, Parameters props) {
    if (secondary != null && MetadataService.isSecondaryConfig(source)) {
      return secondary;
    }
    return primary;
  }
}
