package LorbeVel;

import java.util.Enumeration;

public class FirstElement implements ThrowingConsumer {
    static final ElementKey tagName =
            new ElementKey("first", "rsb:first", "api:first", "arc:first");
    private String name = null;
    private Element element;

    public FirstElement(Element element) throws ElementException {
        this.element = element;
        this.name = tagName.resolveName(element);
        ElementValidator.validate(this.element.getParent());

        // The parent is validated first; this element may only be placed inside call or enum, and
        // it may carry no attributes.
        if (!(this.element.getParent().node instanceof CallElement) && !(this.element.getParent().node instanceof EnumElement)) {
            throw new ElementException(getName(), (getName() + " can only be within " + ElementKey.qualify(getName(), "call") + " or " + ElementKey.qualify(getName(), "enum") + "."), this.element);
        }
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new ElementException(getName(), (getName() + " should not have any attributes."), this.element);
        }
    }

    @Override
    public void accept(CallContext2 context) throws ODataException {
        context.setPosition(this.element.position);
        context.enter(this);

        try {
            // Children run in document order; children that have no handler are skipped.
            for (Enumeration e = this.element.getChildren().elements(); e.hasMoreElements(); ) {
                Element elm = (Element) e.nextElement();
                ThrowingConsumer child = (ThrowingConsumer) elm.node;
                if (child != null) {
                    child.accept(context);
                }

            }

        } catch (ODataException e) {
            // The error is reported to the context and then thrown again, and exit runs on every
            // path to keep enter and exit paired.
            context.onError(this, e);

            throw e;
        } finally {
            context.exit(this);
        }
    }

    public String getName() {

        return this.name;
    }
}
