package LorbeVel;

import java.util.Enumeration;

/**
 * <p>The equals tag compares the value of an attribute
 * with a given value, optionally ignoring case.</p>
 */
class EqualsTag extends IfStatement {

  /**
   * This is used to hold the available names for this element.
   */
  static final ElementKey EQUALS_NAMES = new ElementKey (new String[] {
          "equals",
          "rsb:equals",
          "api:equals",
          "arc:equals",
          "equal"});

  /**
   * This holds the tag name for this instance of the class.
   */
   private String tagName = null;


  /**
   * Creates a new <code>EqualsTag</code> object.
   *
   * @param element an <code>Element</code> value
   * @exception ElementException if an error occurs
   */
  public EqualsTag(Element element)
    throws ElementException
  {
    this.element = element;
    // The tag name is resolved first so every error below reports the name the element used.
    tagName = EQUALS_NAMES.getTagName(element);
    elseStatement = null;
    int count = 0;

    String caseSetting = null;
    // Now we step through the attributes and set up the values
    for (Enumeration it = this.element.attributes.elements(); it.hasMoreElements();) {
      XmlAttribute currentAttr = (XmlAttribute) it.nextElement();
      String attributeName = currentAttr.getName();
      String attributeValue = currentAttr.getValue();
      if (attributeName.equalsIgnoreCase("attr")) {
        this.attrRef = new FormatParser(attributeValue, this.element);
      } else if (attributeName.equalsIgnoreCase("action")) {
        this.action = attributeValue;
      } else if (attributeName.equalsIgnoreCase("item")) {
        this.itemRef = new FormatParser(attributeValue, this.element);
      } else if (attributeName.equalsIgnoreCase("value")) {
        this.valueRef = new FormatParser(attributeValue, this.element);
      } else if (attributeName.equalsIgnoreCase("case")) {
        caseSetting = attributeValue;
      } else {
        throw new ElementException(tagName, "Unknown attribute " +
                                   attributeName + ".",
                                   this.element);
      }
      count++;
    }
    operator = "equals";
    // Only "ignore" or "insensitive", in any case, selects case-insensitive comparison; any other
    // case value keeps plain equals.
    if (caseSetting != null) {
      if (caseSetting.equalsIgnoreCase("ignore") ||
          caseSetting.equalsIgnoreCase("insensitive")) {
        operator = "equalsignorecase";
      }
    }

    // Checked after all attributes are read, so attr and value may appear in any order; item and
    // action remain optional.
    if (this.attrRef == null ||
        this.valueRef == null) {
      throw new ElementException(tagName, "Attribute 'attr' and " +
                                 "'value' must be specified for " +
                                 tagName + ".", this.element);
    }
  }

  /**
   * Returns the name used for this tag, since this
   * tag can have multiple names.
   *
   * @return a <code>String</code> value
   */
  @Override
  public String getName() {
    return tagName;
  }

}
