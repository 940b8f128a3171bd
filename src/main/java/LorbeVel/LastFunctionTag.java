package LorbeVel;

import java.util.Enumeration;

/**
 * Handles the last element, which may only sit directly inside a call or enum element and takes no
 * attributes.
 */
public class LastFunctionTag implements ThrowingConsumer {

  final static ElementKey LAST_ELEMENT = new ElementKey("last", "rsb:last", "api:last", "arc:last");
  private String name = null;
  private Element element;

  public LastFunctionTag(final Element tag) throws ElementException {
    super();
    element = tag;
    // The label is whichever of the element names the tag uses, so error messages use the same
    // prefix.
    name = LAST_ELEMENT.labelFor(element);
    ElementValidator.validate(element.getParent());

    if(!(element.getParent().node instanceof CallElement)
        && (!(element.getParent().node instanceof EnumElement))) {
      throw new ElementException(getName(), getName() + " can only be within "
          + ElementKey.formatLabel(getName(), "call") + " or "
          + ElementKey.formatLabel(getName(), "enum") + ".", element);
    }

    if((tag.attributes != null) && (tag.attributes.size() != 0)) {
      throw new ElementException(getName(), getName() + " should not have any attributes.", element);
    }

  }

  @Override
  public void accept(final CallContext2 context) throws ODataException {

    context.push(element.name);
    context.visit(this);

    try {
      // Children run in document order; a child with no node is skipped.
      Enumeration e = element.getChildren().elements();
      while(e.hasMoreElements()) {
        final ThrowingConsumer t = (ThrowingConsumer)((Element) e.nextElement()).node;

        if(t != null) {
          t.accept(context);
        }
      }
    }
    catch(ODataException ex) {
      // The error is reported to the context and still rethrown; the finally block always pops the
      // context.
      context.onError(this,ex);
      throw ex;
    }
    finally {
      context.pop(this);
    }
  }

  public String getName() {
    return name;
  }
}
