package LorbeVel;

public class NamedNode extends DelegatingSession {
    /**
     * Only forwards both arguments to its parent.
     */
    public NamedNode(LogHandle parser, String text) {
        super(parser, text);
    }
}
