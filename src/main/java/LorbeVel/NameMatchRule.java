package LorbeVel;

import java.util.Enumeration;
import java.util.regex.Pattern;

/**
 * Runs its children when value matches pattern under the chosen match type, otherwise the fallback
 * rule.
 */
public class NameMatchRule implements XmlNode, ThrowingConsumer {
  // #region Immutable Fields

  static final ElementKey MATCH_TAG =
          new ElementKey("match", "rsb:match", "api:match", "arc:match");

  // #endregion

  // #region Fields

  private FormatParser   value;
  private FormatParser   pattern;
  private int            matchType;
  private Pattern        compiledPattern;
  private String         name = null;
  private Element        element;
  private ThrowingConsumer fallback;

  // #endregion

  // #region Constructors

  public NameMatchRule(Element _element) throws ElementException {
    this.matchType = 0;
    this.element = _element;
    this.name = MATCH_TAG.resolveName(_element);
    this.fallback = null;

    // The counter is incremented but never read.
    int i = 0;
    String type = "exact";

    for (Enumeration<XmlAttribute> n = this.element.attributes.elements(); n.hasMoreElements(); i++) {
      XmlAttribute attr = n.nextElement();

      // Get the name and the value of the attribute
      String an = attr.getName();
      String av = attr.getValue();
      if (an.equalsIgnoreCase("pattern")) {
        pattern = new FormatParser(av, this.element);
      } else if (an.equalsIgnoreCase("type")) {
        type = av;
      } else if (an.equalsIgnoreCase("value")) {
        value = new FormatParser(av, this.element);
      } else {
        throw new ElementException(getName(), "Unknown attribute " + an + ".", this.element);
      }
    }

    if (value == null || pattern == null) {
      throw new ElementException(getName(), "The attribute 'value' & 'pattern' must be specified for a " + getName() + ".", this.element);
    }

    // 0 = exact, 1 = glob, 2 = regex
    if (type.equals("exact")) {
      this.matchType = 0;
    } else if (type.equals("glob")) {
      this.matchType = 1;
    } else if (type.equals("regex")) {
      this.matchType = 2;
    } else {
      throw new ElementException(getName(), "The attribute 'type' can only be 'exact', 'glob' or 'regex'.", this.element);
    }
  }

  // #endregion

  // #region Abstract Implementation

  @Override
  public void accept(CallContext2 context) throws ODataException {
    context.enter(this.element.tagName);
    // The push is always undone in the finally block, even when a child throws.
    context.push(this);

    try {
      boolean r = matches(this, context);

      if (r) {
        // Traverse through the children
        for (Enumeration<Element> e = this.element.getChildren().elements(); e.hasMoreElements();) {
          Element child = e.nextElement();
          ThrowingConsumer handler = (ThrowingConsumer)child.node;
          if (handler != null) {
            handler.accept(context);
          }
        }
      } else if (this.fallback != null) {
        this.fallback.accept(context);
      }
    } catch (ODataException ex) {
      context.fail(this, ex);
      throw ex;
    } finally {
      context.pop(this);
    }
  }

  public static boolean matches(NameMatchRule nm, CallContext2 context) throws ODataException {
    boolean r = false;
    String value = nm.value.evaluate(context);
    String pattern = nm.pattern.evaluate(context);

    switch (nm.matchType) {
    case 0: // exact
      r = pattern.equals(value);
      break;
    case 1: // glob
      r = GlobMatcher.matches(value, pattern);
      break;
    case 2: // regex
      // The regex is cached, but it is recompiled on each call if the pattern contains format
      // expressions.
      if (nm.compiledPattern == null || nm.pattern.isFormatted()) {
        nm.compiledPattern = Pattern.compile(pattern);
      }

      // find accepts a partial match; the pattern is not anchored to the whole value.
      r = nm.compiledPattern.matcher(value).find();
    }

    return r;
  }

  // #endregion

  @Override
  public void addChild(Element child) {
    // The fallback is detached from the children so it cannot also run as a normal child.
    if (child.node instanceof FallbackRule) {
      element.removeChild(child);
      this.fallback = (FallbackRule)child.node;
    }
  }

  public String getName() {
    return name;
  }
}
