package LorbeVel;

/**
 * Parameters holding a single key entry.
 */
class KeyParameters extends ParamBase
{
    /**
     * Set the key entry.
     */
    public void setParams(KeyEntry entry) {
        setParam(entry, 0);
    }

    /**
     * Get the key entry.
     */
    public KeyEntry getParams() {
        return KeyEntry.fromValue(getParam(0));
    }

    /**
     * Create new key parameters.
     */
    public KeyParameters() {
        super();
        setSize(toLength(24L));
        setKeySizeBits(192);
    }
}
