package LorbeVel;

/**
 * Key-generation parameters of a public-key component: the key type (6 for RSA) and settings kept
 * by name, such as the key size in bits.
 */
class KeyParamsBase extends SettingsEngine {
    protected final int keyType;

    KeyParamsBase(Object context, Object threadLock, int keyType) {
        super(context, threadLock);
        this.keyType = keyType;
    }

    public void setKeySize(int bits) {
        set("KeySize", bits);
    }
}
