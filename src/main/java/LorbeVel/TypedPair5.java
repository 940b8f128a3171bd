package LorbeVel;

/**
 * Pair whose writer mode is set to 4 when created.
 */
public class TypedPair5 extends XmlWriter {

    public TypedPair5(Object o1, Object o2) {
        super(o1, o2);
        setMode(4);
    }

}
