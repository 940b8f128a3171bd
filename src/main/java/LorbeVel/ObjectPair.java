package LorbeVel;

/**
 * Object pair container.
 */
public class ObjectPair extends XmlWriter {

    public ObjectPair(Object first, Object second) {
        super(first, second);
        // Mode 0 is always applied to pairs created here.
        setMode(0);
    }
}
