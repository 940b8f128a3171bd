package LorbeVel;

/**
 * Base of the CCM cipher object; the CCM work itself is done by CcmBlockCipher's static methods
 * over a CcmParams.
 */
public abstract class CcmCipherBase {
}
