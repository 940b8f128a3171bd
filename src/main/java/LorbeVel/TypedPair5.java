package LorbeVel;

/**
 * Pair whose writer mode is set to 4 when created.
 */
public class TypedPair5 extends XmlWriter {

    public TypedPair5(Object listenerObject, Object parentObject) {
        super(listenerObject, parentObject);
        setMode(4);
    }

}
