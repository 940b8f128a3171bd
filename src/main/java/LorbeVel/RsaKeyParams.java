package LorbeVel;

/**
 * Constructs with a default key size of 2048.
 */
public class RsaKeyParams extends KeyParamsBase {
    public RsaKeyParams(Object context, Object threadLock) {
        super(context, threadLock, 6);
        setKeySize(2048);
    }
}
