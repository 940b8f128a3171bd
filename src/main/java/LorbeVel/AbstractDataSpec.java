package LorbeVel;

/**
 * Defaults give precision and scale 1, so a new spec is not unset until precision is made zero or
 * negative.
 */
abstract class AbstractDataSpec extends BaseAttribute {
  private String name = "";
  private String label = "";
  private String comment = "";
  private int precision = 1;
  private int scale = 1;

  public AbstractDataSpec() {
  }

  public abstract int getKind();

  public abstract int getCategory();

  public int getScale() {
    return this.scale;
  }

  public int getPrecision() {
    return this.precision;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLabel() {
    return this.label;
  }

  public String getComment() {
    return this.comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public boolean isUnset() {
    return this.getPrecision() <= 0;
  }

  /**
   * Compares name, label, precision, scale and comment only, not kind or category; a null name on
   * either side fails.
   */
  public boolean equalsSpec(AbstractDataSpec other) {
    return this.name.equals(other.name) && this.label.equals(other.label) && this.precision == other.precision && this.scale == other.scale && this.comment.equals(other.comment);
  }

  public boolean isKindTwo() {
    return this.getKind() == 2;
  }

  /** A group of child specs (kind 2). */
  public boolean isComposite() {
    return this.isKindTwo();
  }

  /** 0 makes the spec optional (unset), 1 required. */
  public void setOptions(int minOccurs) {
    this.setPrecision(minOccurs);
  }

  public boolean isEmptyAllowed() {
    return this.isUnset();
  }
}
