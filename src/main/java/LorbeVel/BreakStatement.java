package LorbeVel;

/**
 * Evaluates {@code break} (rsb:break, api:break, arc:break) by throwing a
 * {@link BreakException}.
 */
public class BreakStatement implements ThrowingConsumer {

    private Element node;
    private String label = null;

    static final ElementKey KEYWORD =
        new ElementKey("break",
            "rsb:break",
            "api:break",
            "arc:break");

    public BreakStatement(Element node) throws ElementException {
        this.node = node;
        label = KEYWORD.getTagName(node);
        // A break tag with any attribute at all is rejected when it is built, not when it runs.
        if (node.attributes != null && node.attributes.size() != 0) {
            throw new ElementException(getLabel(), getLabel() + " should not have any attributes.", this.node);
        }
    }

    @Override
    public void accept(CallContext2 c) throws ODataException {
        // The location is set and the statement entered before the throw. The finally block then
        // calls exit even while the BreakException propagates.
        c.setLocation(node.location);
        c.enter(this);
        try {
            throw new BreakException(node);
        } finally {
            c.exit(this);
        }
    }

    public String getLabel() {
        return label;
    }
}
