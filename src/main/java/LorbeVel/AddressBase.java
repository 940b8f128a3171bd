package LorbeVel;

/**
 * Base of small value objects (keys, values, settings, message parts) that can be copied with
 * clone() and see the shared byte constants.
 */
public class AddressBase extends ByteConstants implements Cloneable {

    /** A shallow copy; subclasses copy what must not be shared. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The charset text values are held in: ISO-8859-1 (one byte per character) unless a subclass
     * knows better.
     */
    public String getCharsetName() {
        return "ISO-8859-1";
    }
}
