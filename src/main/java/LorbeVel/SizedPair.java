package LorbeVel;

/**
 * Base of ByteCountPair: a pair component made with its size, whose settings (size, options) are
 * kept by name (see SettingsEngine).
 */
class SizedPair extends SettingsEngine {

    SizedPair(Object first, Object second, int size) {
        super(first, second);
        set("Size", size);
    }

    public void setOptions(int options) {
        set("Options", options);
    }
}
