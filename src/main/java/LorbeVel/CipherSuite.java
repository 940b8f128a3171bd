package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Each constant describes one cipher suite by its standard code. An instance also holds
 * per-connection state: both randoms, the MAC key, the seed, the AEAD nonce, and its own HMAC and
 * cipher objects. forCode hands out copies, so this state is not set on the shared constants.
 */
public class CipherSuite {
    
    /**
     * Declared before the suite constants and the static block that fills it. Java runs static
     * initializers in text order, so moving this below the static block would leave it null when
     * the block calls clear.
     */
    private static Hashtable<Integer, CipherSuite> byCode = 
        new Hashtable<Integer, CipherSuite>();
    
    /**
     * Follows the same ordering rule as byCode. Its order is the default preference order used by
     * supportedCodes, and its contents form the whitelist for wildcard filters in selectSuite.
     */
    private static Vector<CipherSuite> defaultSuites = new Vector<CipherSuite>();
    /**
     * Built once during class initialization. It names many codes that have no CipherSuite object,
     * so nameOf can label codes for which forCode returns null.
     */
    private static Hashtable nameByCode  = buildNameTable();
    /**
     * Calls the static method of the same name. availableNames reads this field, and that only
     * happens after class initialization has finished.
     */
    private static Vector<String> defaultNames = defaultNames();

    
    private String suiteName;
    private int code;
    private int keyExchangeKind;
    private int macId;
    private int versionGate;
    private int flags;
    private String cipherName;
    private int keyLength;
    private CryptoUtil hmac;
    private byte[] macKey;
    private CryptoUtil cipher;
    private byte[] clientRandom;
    private byte[] serverRandom;
    private byte[] aeadNonce;
    
    private byte[] seed;
    private int protocolVersion;

    /**
     * 48 bytes of 0x36. The other pad arrays follow the same rule: 48 bytes for the MD5 pads and
     * 40 bytes for the SHA1 pads.
     */
    public static final byte[] IPAD_MD5 = {0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
                    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
                    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
                    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
                    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
                    0x36, 0x36};
    public static final byte[] IPAD_SHA1 = {0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
                    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
                    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
                    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
                    0x36, 0x36, 0x36, 0x36};
    public static final byte[] OPAD_MD5 = {0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
                    0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
                    0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
                    0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
                    0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
                    0x5c, 0x5c};
    public static final byte[] OPAD_SHA1 = {0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
                    0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
                    0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
                    0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
                    0x5c, 0x5c, 0x5c, 0x5c};

    /**
     * Arguments, in order: name, suite code, key-exchange kind (see getKeyExchangeName), MAC id
     * (see getHashName), cipher, key size in bits, versionGate, flags, protocol version. 772, 771
     * and 769 are 0x0304, 0x0303 and 0x0301. Constants without the last argument get 768 (0x0300).
     * The three TLS 1.3 suites use key-exchange kind 0 and flags 0; all the others use flags 12.
     */
    static final CipherSuite TLS_AES_128_GCM_SHA256 = new CipherSuite("TLS_AES_128_GCM_SHA256", 4865, 0, 3, "AES-GCM", 128, 1, 0, 772);
    static final CipherSuite TLS_AES_256_GCM_SHA384 = new CipherSuite("TLS_AES_256_GCM_SHA384", 4866, 0, 4, "AES-GCM", 256, 2, 0, 772);
    static final CipherSuite TLS_CHACHA20_POLY1305_SHA256 = new CipherSuite("TLS_CHACHA20_POLY1305_SHA256", 4867, 0, 3, "CHACHA20-POLY1305", 256, 1, 0, 772);
    static final CipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 = new CipherSuite("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 107, 7, 3, "AES", 256, 1, 12, 771);
    static final CipherSuite TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 = new CipherSuite("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 106, 5, 3, "AES", 256, 1, 12, 771);
    static final CipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 57, 7, 2, "AES", 256, 1, 12);
    static final CipherSuite TLS_DHE_DSS_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 56, 5, 2, "AES", 256, 1, 12);
    static final CipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 103, 7, 3, "AES", 128, 1, 12, 771);
    static final CipherSuite TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 64, 5, 3, "AES", 128, 1, 12, 771);
    static final CipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 51, 7, 2, "AES", 128, 1, 12);
    static final CipherSuite TLS_DHE_DSS_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 50, 5, 2, "AES", 128, 1, 12);
    static final CipherSuite TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 22, 7, 2, "3DES", 192, 1, 12);
    static final CipherSuite TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 19, 5, 2, "3DES", 192, 1, 12);
    static final CipherSuite TLS_DHE_RSA_WITH_DES_CBC_SHA = new CipherSuite("TLS_DHE_RSA_WITH_DES_CBC_SHA", 21, 7, 2, "DES", 64, 1, 12);
    static final CipherSuite TLS_DHE_DSS_WITH_DES_CBC_SHA = new CipherSuite("TLS_DHE_DSS_WITH_DES_CBC_SHA", 18, 5, 2, "DES", 64, 1, 12);
    static final CipherSuite TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 17, 6, 2, "DES", 40, 1, 12);
    static final CipherSuite TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 20, 8, 2, "DES", 40, 1, 12);
    static final CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA256 = new CipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA256", 61, 1, 3, "AES", 256, 1, 12, 771);
    static final CipherSuite TLS_DH_ANON_WITH_AES_256_CBC_SHA256 = new CipherSuite("TLS_DH_ANON_WITH_AES_256_CBC_SHA256", 109, 9, 3, "AES", 256, 1, 12, 771);
    static final CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA", 53, 1, 2, "AES", 256, 1, 12);
    static final CipherSuite TLS_DH_ANON_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_DH_ANON_WITH_AES_256_CBC_SHA", 58, 9, 2, "AES", 256, 1, 12);
    static final CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA256", 60, 1, 3, "AES", 128, 1, 12, 771);
    static final CipherSuite TLS_DH_ANON_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_DH_ANON_WITH_AES_128_CBC_SHA256", 108, 9, 3, "AES", 128, 1, 12, 771);
    static final CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA", 47, 1, 2, "AES", 128, 1, 12);
    static final CipherSuite TLS_DH_ANON_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_DH_ANON_WITH_AES_128_CBC_SHA", 52, 9, 2, "AES", 128, 1, 12);
    static final CipherSuite TLS_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_RSA_WITH_3DES_EDE_CBC_SHA", 10, 1, 2, "3DES", 192, 1, 12);
    static final CipherSuite TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA", 27, 9, 2, "3DES", 192, 1, 12);
    static final CipherSuite TLS_RSA_WITH_DES_CBC_SHA = new CipherSuite("TLS_RSA_WITH_DES_CBC_SHA", 9, 1, 2, "DES", 64, 1, 12);
    static final CipherSuite TLS_DH_ANON_WITH_DES_CBC_SHA = new CipherSuite("TLS_DH_ANON_WITH_DES_CBC_SHA", 26, 9, 2, "DES", 64, 1, 12);
    static final CipherSuite TLS_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("TLS_RSA_EXPORT_WITH_DES40_CBC_SHA", 8, 2, 2, "DES", 40, 1, 12);
    /**
     * Lookups by name use this string, not the field name. Here, as in several other DH_anon
     * entries, the string spells "anon" in lower case.
     */
    static final CipherSuite TLS_DH_ANON_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 25, 10, 2, "DES", 40, 1, 12);
    static final CipherSuite TLS_RSA_WITH_RC4_128_MD5 = new CipherSuite("TLS_RSA_WITH_RC4_128_MD5", 4, 1, 1, "RC4", 128, 1, 12);
    static final CipherSuite TLS_RSA_WITH_RC4_128_SHA = new CipherSuite("TLS_RSA_WITH_RC4_128_SHA", 5, 1, 2, "RC4", 128, 1, 12);
    static final CipherSuite TLS_DH_ANON_WITH_RC4_128_MD5 = new CipherSuite("TLS_DH_anon_WITH_RC4_128_MD5", 24, 9, 1, "RC4", 128, 1, 12);
    static final CipherSuite TLS_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_RSA_WITH_AES_128_GCM_SHA256", 156, 1, 3, "AES-GCM", 128, 1, 12, 771);
    static final CipherSuite TLS_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_RSA_WITH_AES_256_GCM_SHA384", 157, 1, 4, "AES-GCM", 256, 2, 12, 771);
    static final CipherSuite TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 158, 7, 3, "AES-GCM", 128, 1, 12, 771);
    static final CipherSuite TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 159, 7, 4, "AES-GCM", 256, 2, 12, 771);
    static final CipherSuite TLS_DH_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_DH_RSA_WITH_AES_128_GCM_SHA256", 160, 4, 3, "AES-GCM", 128, 1, 12, 771);
    static final CipherSuite TLS_DH_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_DH_RSA_WITH_AES_256_GCM_SHA384", 161, 4, 4, "AES-GCM", 256, 2, 12, 771);
    static final CipherSuite TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 162, 5, 3, "AES-GCM", 128, 1, 12, 771);
    static final CipherSuite TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", 163, 5, 4, "AES-GCM", 256, 2, 12, 771);
    static final CipherSuite TLS_DH_DSS_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_DH_DSS_WITH_AES_128_GCM_SHA256", 164, 3, 3, "AES-GCM", 128, 1, 12, 771);
    static final CipherSuite TLS_DH_DSS_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_DH_DSS_WITH_AES_256_GCM_SHA384", 165, 3, 4, "AES-GCM", 256, 2, 12, 771);
    static final CipherSuite TLS_DH_ANON_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_DH_anon_WITH_AES_128_GCM_SHA256", 166, 9, 3, "AES-GCM", 128, 1, 12, 771);
    static final CipherSuite TLS_DH_ANON_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_DH_anon_WITH_AES_256_GCM_SHA384", 167, 9, 4, "AES-GCM", 256, 2, 12, 771);
    static final CipherSuite TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", 49155, 13, 2, "3DES", 192, 1, 12, 769);
    static final CipherSuite TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 49156, 13, 2, "AES", 128, 1, 12, 769);
    static final CipherSuite TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 49157, 13, 2, "AES", 256, 1, 12, 769);
    static final CipherSuite TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 49160, 11, 2, "3DES", 192, 1, 12, 769);
    static final CipherSuite TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 49161, 11, 2, "AES", 128, 1, 12, 769);
    static final CipherSuite TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 49162, 11, 2, "AES", 256, 1, 12, 769);
    static final CipherSuite TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", 49165, 14, 2, "3DES", 192, 1, 12, 769);
    static final CipherSuite TLS_ECDH_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 49166, 14, 2, "AES", 128, 1, 12, 769);
    static final CipherSuite TLS_ECDH_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 49167, 14, 2, "AES", 256, 1, 12, 769);
    static final CipherSuite TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 49170, 12, 2, "3DES", 192, 1, 12, 769);
    static final CipherSuite TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 49171, 12, 2, "AES", 128, 1, 12, 769);
    static final CipherSuite TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 49172, 12, 2, "AES", 256, 1, 12, 769);
    static final CipherSuite TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA", 49175, 15, 2, "3DES", 192, 1, 12, 769);
    static final CipherSuite TLS_ECDH_ANON_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_ECDH_ANON_WITH_AES_128_CBC_SHA", 49176, 15, 2, "AES", 128, 1, 12, 769);
    static final CipherSuite TLS_ECDH_ANON_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_ECDH_ANON_WITH_AES_256_CBC_SHA", 49177, 15, 2, "AES", 256, 1, 12, 769);
    static final CipherSuite TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 49187, 11, 3, "AES", 128, 1, 12, 771);
    static final CipherSuite TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 = new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 49188, 11, 4, "AES", 256, 2, 12, 771);
    static final CipherSuite TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", 49189, 13, 3, "AES", 128, 1, 12, 771);
    static final CipherSuite TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 = new CipherSuite("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", 49190, 13, 4, "AES", 256, 2, 12, 771);
    static final CipherSuite TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 49191, 12, 3, "AES", 128, 1, 12, 771);
    static final CipherSuite TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 49192, 12, 4, "AES", 256, 2, 12, 771);
    static final CipherSuite TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", 49193, 14, 3, "AES", 128, 1, 12, 771);
    static final CipherSuite TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 = new CipherSuite("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", 49194, 14, 4, "AES", 256, 2, 12, 771);
    static final CipherSuite TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 49195, 11, 3, "AES-GCM", 128, 1, 12, 771);
    static final CipherSuite TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 49196, 11, 4, "AES-GCM", 256, 2, 12, 771);
    static final CipherSuite TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", 49197, 13, 3, "AES-GCM", 128, 1, 12, 771);
    static final CipherSuite TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", 49198, 13, 4, "AES-GCM", 256, 2, 12, 771);
    static final CipherSuite TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 49199, 12, 3, "AES-GCM", 128, 1, 12, 771);
    static final CipherSuite TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 49200, 12, 4, "AES-GCM", 256, 2, 12, 771);
    static final CipherSuite TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", 49201, 14, 3, "AES-GCM", 128, 1, 12, 771);
    static final CipherSuite TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", 49202, 14, 4, "AES-GCM", 256, 2, 12, 771);

    static {
        // Only suites listed here go into byCode. A constant left out cannot be returned by
        // forCode, found by findByName, or chosen by selectSuite.
        CipherSuite[] allSuites = {TLS_AES_256_GCM_SHA384, TLS_CHACHA20_POLY1305_SHA256, TLS_AES_128_GCM_SHA256,
                TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384, TLS_RSA_WITH_AES_256_GCM_SHA384,
                TLS_RSA_WITH_AES_128_GCM_SHA256, TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256,
                TLS_DHE_DSS_WITH_AES_256_GCM_SHA384, TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,
                TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384, TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256,
                TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, TLS_DHE_DSS_WITH_AES_128_GCM_SHA256,
                TLS_DH_RSA_WITH_AES_128_GCM_SHA256, TLS_DH_RSA_WITH_AES_256_GCM_SHA384,
                TLS_DH_DSS_WITH_AES_128_GCM_SHA256, TLS_DH_DSS_WITH_AES_256_GCM_SHA384,
                TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384, TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,
                TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384, TLS_DHE_DSS_WITH_AES_256_CBC_SHA256,
                TLS_RSA_WITH_AES_256_CBC_SHA256, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,
                TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384, TLS_DHE_RSA_WITH_AES_256_CBC_SHA256,
                TLS_DHE_RSA_WITH_AES_128_CBC_SHA256, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,
                TLS_RSA_WITH_AES_128_CBC_SHA256, TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256,
                TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256, TLS_DHE_DSS_WITH_AES_128_CBC_SHA256,
                TLS_RSA_WITH_AES_256_CBC_SHA, TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA,
                TLS_DHE_RSA_WITH_AES_256_CBC_SHA, TLS_ECDH_RSA_WITH_AES_256_CBC_SHA,
                TLS_DHE_DSS_WITH_AES_256_CBC_SHA, TLS_RSA_WITH_AES_128_CBC_SHA,
                TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA, TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,
                TLS_DHE_RSA_WITH_AES_128_CBC_SHA, TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA, TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA,
                TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA, TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA,
                TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA, TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
                TLS_RSA_WITH_3DES_EDE_CBC_SHA, TLS_RSA_WITH_DES_CBC_SHA, TLS_DHE_RSA_WITH_DES_CBC_SHA,
                TLS_DHE_DSS_WITH_DES_CBC_SHA, TLS_RSA_WITH_RC4_128_MD5, TLS_RSA_WITH_RC4_128_SHA,
                TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,
                TLS_RSA_EXPORT_WITH_DES40_CBC_SHA, TLS_DH_ANON_WITH_AES_256_GCM_SHA384,
                TLS_DH_ANON_WITH_AES_128_GCM_SHA256, TLS_DH_ANON_WITH_AES_256_CBC_SHA256,
                TLS_ECDH_ANON_WITH_AES_256_CBC_SHA, TLS_DH_ANON_WITH_AES_256_CBC_SHA,
                TLS_DH_ANON_WITH_AES_128_CBC_SHA256, TLS_ECDH_ANON_WITH_AES_128_CBC_SHA,
                TLS_DH_ANON_WITH_AES_128_CBC_SHA, TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA,
                TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA, TLS_DH_ANON_WITH_DES_CBC_SHA,
                TLS_DH_ANON_EXPORT_WITH_DES40_CBC_SHA, TLS_DH_ANON_WITH_RC4_128_MD5};
        // This array sets both the default preference order and the set of suites a wildcard
        // filter accepts in selectSuite. It contains no DSS, anonymous, single DES, RC4 or export
        // suites.
        CipherSuite[] preferredSuites = {TLS_AES_256_GCM_SHA384, TLS_CHACHA20_POLY1305_SHA256,
                TLS_AES_128_GCM_SHA256, TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384,
                TLS_RSA_WITH_AES_256_GCM_SHA384, TLS_RSA_WITH_AES_128_GCM_SHA256,
                TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256, TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,
                TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384, TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256,
                TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,
                TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256, TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384,
                TLS_RSA_WITH_AES_256_CBC_SHA256, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,
                TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384, TLS_DHE_RSA_WITH_AES_256_CBC_SHA256,
                TLS_DHE_RSA_WITH_AES_128_CBC_SHA256, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,
                TLS_RSA_WITH_AES_128_CBC_SHA256, TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256,
                TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256, TLS_RSA_WITH_AES_256_CBC_SHA,
                TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA, TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
                TLS_ECDH_RSA_WITH_AES_256_CBC_SHA, TLS_RSA_WITH_AES_128_CBC_SHA,
                TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA, TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,
                TLS_DHE_RSA_WITH_AES_128_CBC_SHA, TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA,
                TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA, TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA,
                TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA, TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
                TLS_RSA_WITH_3DES_EDE_CBC_SHA};
        defaultSuites.clear();
        byCode.clear();
        for (int i = 0; i < allSuites.length; i++) {
            // Keyed by the numeric suite code, which is also what forCode and selectSuite look up.
            CommonUtil.mapPut(byCode, new Integer(allSuites[i].getCode()), allSuites[i]);
        }
        for (int i = 0; i < preferredSuites.length; i++) {
            defaultSuites.add(preferredSuites[i]);
        }
    }

    /**
     * Builds a new list on every call. It always holds the eight defaultNames, followed by groups
     * gated by CryptoUtil capability checks. TLS_RSA_WITH_AES_256_CBC_SHA needs both ECC and RSA
     * support. TLS_RSA_WITH_3DES_EDE_CBC_SHA needs ECC, 3DES and RSA support.
     */
    private static Vector<String> availableNames() {
        Vector<String> names = new Vector<String>();
        names.addAll(defaultNames);
        if (CryptoUtil.isEccSupported()) {
            names.add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
            names.add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
            names.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
            names.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
        }
        if (CryptoUtil.isRsaSupported()) {
            names.add("TLS_RSA_WITH_AES_128_CBC_SHA256");
            names.add("TLS_RSA_WITH_AES_128_GCM_SHA256");
            names.add("TLS_RSA_WITH_AES_256_CBC_SHA256");
            names.add("TLS_RSA_WITH_AES_256_GCM_SHA384");
        }
        if (CryptoUtil.isEccSupported() && CryptoUtil.isRsaSupported()) names.add("TLS_RSA_WITH_AES_256_CBC_SHA");
        if (CryptoUtil.isEccSupported() && CryptoUtil.is3DesSupported()) {
            names.add("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA");
            names.add("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA");
        }
        if (CryptoUtil.isEccSupported() && CryptoUtil.is3DesSupported() && CryptoUtil.isRsaSupported()) {
            names.add("TLS_RSA_WITH_3DES_EDE_CBC_SHA");
        }
        
        return names;
    }
    
    /**
     * For a known code this returns the table text, which already includes the hex code; for
     * example, 47 gives "TLS_RSA_WITH_AES_128_CBC_SHA (0x002f)". A code with no entry gives
     * "Unknown (" followed by the code in decimal.
     */
    static String nameOf(int code) {
        String name = (String)CommonUtil.mapGet(nameByCode, new Integer(code));
        if (StringUtil.isEmpty(name)) {
            name = "Unknown (" + code + ")";
        }
        return name;
    }
    
    static Vector<String> defaultNames() {
        Vector<String> names = new Vector<String>();
        names.add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
        names.add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        names.add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
        names.add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        names.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        names.add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        names.add("TLS_AES_128_GCM_SHA256");
        names.add("TLS_AES_256_GCM_SHA384");
        
        return names;
    }
    
    /**
     * Maps each code to a display name with the hex code appended. The SSL2 entries use three-byte
     * codes such as 65664 (0x010080), so keys are not limited to 16 bits.
     */
    static Hashtable buildNameTable() {
        
        Hashtable table = new Hashtable(); // map<Integer,String>
        
        CommonUtil.mapPut(table, new Integer(1), "TLS_RSA_WITH_NULL_MD5 (0x0001)");
        CommonUtil.mapPut(table, new Integer(2), "TLS_RSA_WITH_NULL_SHA (0x0002)");
        CommonUtil.mapPut(table, new Integer(3), "TLS_RSA_EXPORT_WITH_RC4_40_MD5 (0x0003)");
        CommonUtil.mapPut(table, new Integer(4), "TLS_RSA_WITH_RC4_128_MD5 (0x0004)");
        CommonUtil.mapPut(table, new Integer(5), "TLS_RSA_WITH_RC4_128_SHA (0x0005)");
        CommonUtil.mapPut(table, new Integer(6), "TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5 (0x0006)");
        CommonUtil.mapPut(table, new Integer(7), "TLS_RSA_WITH_IDEA_CBC_SHA (0x0007)");
        CommonUtil.mapPut(table, new Integer(8), "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0008)");
        CommonUtil.mapPut(table, new Integer(9), "TLS_RSA_WITH_DES_CBC_SHA (0x0009)");
        CommonUtil.mapPut(table, new Integer(10), "TLS_RSA_WITH_3DES_EDE_CBC_SHA (0x000a)");
        CommonUtil.mapPut(table, new Integer(11), "TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA (0x000b)");
        CommonUtil.mapPut(table, new Integer(12), "TLS_DH_DSS_WITH_DES_CBC_SHA (0x000c)");
        CommonUtil.mapPut(table, new Integer(13), "TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA (0x000d)");
        CommonUtil.mapPut(table, new Integer(14), "TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA (0x000e)");
        CommonUtil.mapPut(table, new Integer(15), "TLS_DH_RSA_WITH_DES_CBC_SHA (0x000f)");
        CommonUtil.mapPut(table, new Integer(16), "TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA (0x0010)");
        CommonUtil.mapPut(table, new Integer(17), "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA (0x0011)");
        CommonUtil.mapPut(table, new Integer(18), "TLS_DHE_DSS_WITH_DES_CBC_SHA (0x0012)");
        CommonUtil.mapPut(table, new Integer(19), "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA (0x0013)");
        CommonUtil.mapPut(table, new Integer(20), "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0014)");
        CommonUtil.mapPut(table, new Integer(21), "TLS_DHE_RSA_WITH_DES_CBC_SHA (0x0015)");
        CommonUtil.mapPut(table, new Integer(22), "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA (0x0016)");
        CommonUtil.mapPut(table, new Integer(23), "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5 (0x0017)");
        CommonUtil.mapPut(table, new Integer(24), "TLS_DH_anon_WITH_RC4_128_MD5 (0x0018)");
        CommonUtil.mapPut(table, new Integer(25), "TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA (0x0019)");
        CommonUtil.mapPut(table, new Integer(26), "TLS_DH_anon_WITH_DES_CBC_SHA (0x001a)");
        CommonUtil.mapPut(table, new Integer(27), "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA (0x001b)");
        CommonUtil.mapPut(table, new Integer(28), "SSL_FORTEZZA_KEA_WITH_NULL_SHA (0x001c)");
        CommonUtil.mapPut(table, new Integer(29), "SSL_FORTEZZA_KEA_WITH_FORTEZZA_CBC_SHA (0x001d)");
        CommonUtil.mapPut(table, new Integer(30), "TLS_KRB5_WITH_DES_CBC_SHA (0x001e)");
        CommonUtil.mapPut(table, new Integer(31), "TLS_KRB5_WITH_3DES_EDE_CBC_SHA (0x001f)");
        CommonUtil.mapPut(table, new Integer(32), "TLS_KRB5_WITH_RC4_128_SHA (0x0020)");
        CommonUtil.mapPut(table, new Integer(33), "TLS_KRB5_WITH_IDEA_CBC_SHA (0x0021)");
        CommonUtil.mapPut(table, new Integer(34), "TLS_KRB5_WITH_DES_CBC_MD5 (0x0022)");
        CommonUtil.mapPut(table, new Integer(35), "TLS_KRB5_WITH_3DES_EDE_CBC_MD5 (0x0023)");
        CommonUtil.mapPut(table, new Integer(36), "TLS_KRB5_WITH_RC4_128_MD5 (0x0024)");
        CommonUtil.mapPut(table, new Integer(37), "TLS_KRB5_WITH_IDEA_CBC_MD5 (0x0025)");
        CommonUtil.mapPut(table, new Integer(38), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA (0x0026)");
        CommonUtil.mapPut(table, new Integer(39), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA (0x0027)");
        CommonUtil.mapPut(table, new Integer(40), "TLS_KRB5_EXPORT_WITH_RC4_40_SHA (0x0028)");
        CommonUtil.mapPut(table, new Integer(41), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5 (0x0029)");
        CommonUtil.mapPut(table, new Integer(42), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5 (0x002a)");
        CommonUtil.mapPut(table, new Integer(43), "TLS_KRB5_EXPORT_WITH_RC4_40_MD5 (0x002b)");
        CommonUtil.mapPut(table, new Integer(44), "TLS_PSK_WITH_NULL_SHA (0x002c)");
        CommonUtil.mapPut(table, new Integer(45), "TLS_DHE_PSK_WITH_NULL_SHA (0x002d)");
        CommonUtil.mapPut(table, new Integer(46), "TLS_RSA_PSK_WITH_NULL_SHA (0x002e)");
        CommonUtil.mapPut(table, new Integer(47), "TLS_RSA_WITH_AES_128_CBC_SHA (0x002f)");
        CommonUtil.mapPut(table, new Integer(48), "TLS_DH_DSS_WITH_AES_128_CBC_SHA (0x0030)");
        CommonUtil.mapPut(table, new Integer(49), "TLS_DH_RSA_WITH_AES_128_CBC_SHA (0x0031)");
        CommonUtil.mapPut(table, new Integer(50), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA (0x0032)");
        CommonUtil.mapPut(table, new Integer(51), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA (0x0033)");
        CommonUtil.mapPut(table, new Integer(52), "TLS_DH_anon_WITH_AES_128_CBC_SHA (0x0034)");
        CommonUtil.mapPut(table, new Integer(53), "TLS_RSA_WITH_AES_256_CBC_SHA (0x0035)");
        CommonUtil.mapPut(table, new Integer(54), "TLS_DH_DSS_WITH_AES_256_CBC_SHA (0x0036)");
        CommonUtil.mapPut(table, new Integer(55), "TLS_DH_RSA_WITH_AES_256_CBC_SHA (0x0037)");
        CommonUtil.mapPut(table, new Integer(56), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA (0x0038)");
        CommonUtil.mapPut(table, new Integer(57), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA (0x0039)");
        CommonUtil.mapPut(table, new Integer(58), "TLS_DH_anon_WITH_AES_256_CBC_SHA (0x003a)");
        CommonUtil.mapPut(table, new Integer(59), "TLS_RSA_WITH_NULL_SHA256 (0x003b)");
        CommonUtil.mapPut(table, new Integer(60), "TLS_RSA_WITH_AES_128_CBC_SHA256 (0x003c)");
        CommonUtil.mapPut(table, new Integer(61), "TLS_RSA_WITH_AES_256_CBC_SHA256 (0x003d)");
        CommonUtil.mapPut(table, new Integer(62), "TLS_DH_DSS_WITH_AES_128_CBC_SHA256 (0x003e)");
        CommonUtil.mapPut(table, new Integer(63), "TLS_DH_RSA_WITH_AES_128_CBC_SHA256 (0x003f)");
        CommonUtil.mapPut(table, new Integer(64), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 (0x0040)");
        CommonUtil.mapPut(table, new Integer(65), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0041)");
        CommonUtil.mapPut(table, new Integer(66), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0042)");
        CommonUtil.mapPut(table, new Integer(67), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0043)");
        CommonUtil.mapPut(table, new Integer(68), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0044)");
        CommonUtil.mapPut(table, new Integer(69), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0045)");
        CommonUtil.mapPut(table, new Integer(70), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA (0x0046)");
        CommonUtil.mapPut(table, new Integer(96), "TLS_RSA_EXPORT1024_WITH_RC4_56_MD5 (0x0060)");
        CommonUtil.mapPut(table, new Integer(97), "TLS_RSA_EXPORT1024_WITH_RC2_CBC_56_MD5 (0x0061)");
        CommonUtil.mapPut(table, new Integer(98), "TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA (0x0062)");
        CommonUtil.mapPut(table, new Integer(99), "TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA (0x0063)");
        CommonUtil.mapPut(table, new Integer(100), "TLS_RSA_EXPORT1024_WITH_RC4_56_SHA (0x0064)");
        CommonUtil.mapPut(table, new Integer(101), "TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA (0x0065)");
        CommonUtil.mapPut(table, new Integer(102), "TLS_DHE_DSS_WITH_RC4_128_SHA (0x0066)");
        CommonUtil.mapPut(table, new Integer(103), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 (0x0067)");
        CommonUtil.mapPut(table, new Integer(104), "TLS_DH_DSS_WITH_AES_256_CBC_SHA256 (0x0068)");
        CommonUtil.mapPut(table, new Integer(105), "TLS_DH_RSA_WITH_AES_256_CBC_SHA256 (0x0069)");
        CommonUtil.mapPut(table, new Integer(106), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 (0x006a)");
        CommonUtil.mapPut(table, new Integer(107), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 (0x006b)");
        CommonUtil.mapPut(table, new Integer(108), "TLS_DH_anon_WITH_AES_128_CBC_SHA256 (0x006c)");
        CommonUtil.mapPut(table, new Integer(109), "TLS_DH_anon_WITH_AES_256_CBC_SHA256 (0x006d)");
        CommonUtil.mapPut(table, new Integer(128), "TLS_GOSTR341094_WITH_28147_CNT_IMIT (0x0080)");
        CommonUtil.mapPut(table, new Integer(129), "TLS_GOSTR341001_WITH_28147_CNT_IMIT (0x0081)");
        CommonUtil.mapPut(table, new Integer(130), "TLS_GOSTR341094_WITH_NULL_GOSTR3411 (0x0082)");
        CommonUtil.mapPut(table, new Integer(131), "TLS_GOSTR341001_WITH_NULL_GOSTR3411 (0x0083)");
        CommonUtil.mapPut(table, new Integer(132), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0084)");
        CommonUtil.mapPut(table, new Integer(133), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0085)");
        CommonUtil.mapPut(table, new Integer(134), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0086)");
        CommonUtil.mapPut(table, new Integer(135), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0087)");
        CommonUtil.mapPut(table, new Integer(136), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0088)");
        CommonUtil.mapPut(table, new Integer(137), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA (0x0089)");
        CommonUtil.mapPut(table, new Integer(138), "TLS_PSK_WITH_RC4_128_SHA (0x008a)");
        CommonUtil.mapPut(table, new Integer(139), "TLS_PSK_WITH_3DES_EDE_CBC_SHA (0x008b)");
        CommonUtil.mapPut(table, new Integer(140), "TLS_PSK_WITH_AES_128_CBC_SHA (0x008c)");
        CommonUtil.mapPut(table, new Integer(141), "TLS_PSK_WITH_AES_256_CBC_SHA (0x008d)");
        CommonUtil.mapPut(table, new Integer(142), "TLS_DHE_PSK_WITH_RC4_128_SHA (0x008e)");
        CommonUtil.mapPut(table, new Integer(143), "TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA (0x008f)");
        CommonUtil.mapPut(table, new Integer(144), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA (0x0090)");
        CommonUtil.mapPut(table, new Integer(145), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA (0x0091)");
        CommonUtil.mapPut(table, new Integer(146), "TLS_RSA_PSK_WITH_RC4_128_SHA (0x0092)");
        CommonUtil.mapPut(table, new Integer(147), "TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA (0x0093)");
        CommonUtil.mapPut(table, new Integer(148), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA (0x0094)");
        CommonUtil.mapPut(table, new Integer(149), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA (0x0095)");
        CommonUtil.mapPut(table, new Integer(150), "TLS_RSA_WITH_SEED_CBC_SHA (0x0096)");
        CommonUtil.mapPut(table, new Integer(151), "TLS_DH_DSS_WITH_SEED_CBC_SHA (0x0097)");
        CommonUtil.mapPut(table, new Integer(152), "TLS_DH_RSA_WITH_SEED_CBC_SHA (0x0098)");
        CommonUtil.mapPut(table, new Integer(153), "TLS_DHE_DSS_WITH_SEED_CBC_SHA (0x0099)");
        CommonUtil.mapPut(table, new Integer(154), "TLS_DHE_RSA_WITH_SEED_CBC_SHA (0x009a)");
        CommonUtil.mapPut(table, new Integer(155), "TLS_DH_anon_WITH_SEED_CBC_SHA (0x009b)");
        CommonUtil.mapPut(table, new Integer(156), "TLS_RSA_WITH_AES_128_GCM_SHA256 (0x009c)");
        CommonUtil.mapPut(table, new Integer(157), "TLS_RSA_WITH_AES_256_GCM_SHA384 (0x009d)");
        CommonUtil.mapPut(table, new Integer(158), "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 (0x009e)");
        CommonUtil.mapPut(table, new Integer(159), "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 (0x009f)");
        CommonUtil.mapPut(table, new Integer(160), "TLS_DH_RSA_WITH_AES_128_GCM_SHA256 (0x00a0)");
        CommonUtil.mapPut(table, new Integer(161), "TLS_DH_RSA_WITH_AES_256_GCM_SHA384 (0x00a1)");
        CommonUtil.mapPut(table, new Integer(162), "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 (0x00a2)");
        CommonUtil.mapPut(table, new Integer(163), "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 (0x00a3)");
        CommonUtil.mapPut(table, new Integer(164), "TLS_DH_DSS_WITH_AES_128_GCM_SHA256 (0x00a4)");
        CommonUtil.mapPut(table, new Integer(165), "TLS_DH_DSS_WITH_AES_256_GCM_SHA384 (0x00a5)");
        CommonUtil.mapPut(table, new Integer(166), "TLS_DH_anon_WITH_AES_128_GCM_SHA256 (0x00a6)");
        CommonUtil.mapPut(table, new Integer(167), "TLS_DH_anon_WITH_AES_256_GCM_SHA384 (0x00a7)");
        CommonUtil.mapPut(table, new Integer(168), "TLS_PSK_WITH_AES_128_GCM_SHA256 (0x00a8)");
        CommonUtil.mapPut(table, new Integer(169), "TLS_PSK_WITH_AES_256_GCM_SHA384 (0x00a9)");
        CommonUtil.mapPut(table, new Integer(170), "TLS_DHE_PSK_WITH_AES_128_GCM_SHA256 (0x00aa)");
        CommonUtil.mapPut(table, new Integer(171), "TLS_DHE_PSK_WITH_AES_256_GCM_SHA384 (0x00ab)");
        CommonUtil.mapPut(table, new Integer(172), "TLS_RSA_PSK_WITH_AES_128_GCM_SHA256 (0x00ac)");
        CommonUtil.mapPut(table, new Integer(173), "TLS_RSA_PSK_WITH_AES_256_GCM_SHA384 (0x00ad)");
        CommonUtil.mapPut(table, new Integer(174), "TLS_PSK_WITH_AES_128_CBC_SHA256 (0x00ae)");
        CommonUtil.mapPut(table, new Integer(175), "TLS_PSK_WITH_AES_256_CBC_SHA384 (0x00af)");
        CommonUtil.mapPut(table, new Integer(176), "TLS_PSK_WITH_NULL_SHA256 (0x00b0)");
        CommonUtil.mapPut(table, new Integer(177), "TLS_PSK_WITH_NULL_SHA384 (0x00b1)");
        CommonUtil.mapPut(table, new Integer(178), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA256 (0x00b2)");
        CommonUtil.mapPut(table, new Integer(179), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA384 (0x00b3)");
        CommonUtil.mapPut(table, new Integer(180), "TLS_DHE_PSK_WITH_NULL_SHA256 (0x00b4)");
        CommonUtil.mapPut(table, new Integer(181), "TLS_DHE_PSK_WITH_NULL_SHA384 (0x00b5)");
        CommonUtil.mapPut(table, new Integer(182), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA256 (0x00b6)");
        CommonUtil.mapPut(table, new Integer(183), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA384 (0x00b7)");
        CommonUtil.mapPut(table, new Integer(184), "TLS_RSA_PSK_WITH_NULL_SHA256 (0x00b8)");
        CommonUtil.mapPut(table, new Integer(185), "TLS_RSA_PSK_WITH_NULL_SHA384 (0x00b9)");
        CommonUtil.mapPut(table, new Integer(186), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00ba)");
        CommonUtil.mapPut(table, new Integer(187), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bb)");
        CommonUtil.mapPut(table, new Integer(188), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00bc)");
        CommonUtil.mapPut(table, new Integer(189), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bd)");
        CommonUtil.mapPut(table, new Integer(190), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00be)");
        CommonUtil.mapPut(table, new Integer(191), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA256 (0x00bf)");
        CommonUtil.mapPut(table, new Integer(192), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c0)");
        CommonUtil.mapPut(table, new Integer(193), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c1)");
        CommonUtil.mapPut(table, new Integer(194), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c2)");
        CommonUtil.mapPut(table, new Integer(195), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c3)");
        CommonUtil.mapPut(table, new Integer(196), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c4)");
        CommonUtil.mapPut(table, new Integer(197), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA256 (0x00c5)");
        CommonUtil.mapPut(table, new Integer(49153), "TLS_ECDH_ECDSA_WITH_NULL_SHA (0xc001)");
        CommonUtil.mapPut(table, new Integer(49154), "TLS_ECDH_ECDSA_WITH_RC4_128_SHA (0xc002)");
        CommonUtil.mapPut(table, new Integer(49155), "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc003)");
        CommonUtil.mapPut(table, new Integer(49156), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA (0xc004)");
        CommonUtil.mapPut(table, new Integer(49157), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA (0xc005)");
        CommonUtil.mapPut(table, new Integer(49158), "TLS_ECDHE_ECDSA_WITH_NULL_SHA (0xc006)");
        CommonUtil.mapPut(table, new Integer(49159), "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA (0xc007)");
        CommonUtil.mapPut(table, new Integer(49160), "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc008)");
        CommonUtil.mapPut(table, new Integer(49161), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA (0xc009)");
        CommonUtil.mapPut(table, new Integer(49162), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA (0xc00a)");
        CommonUtil.mapPut(table, new Integer(49163), "TLS_ECDH_RSA_WITH_NULL_SHA (0xc00b)");
        CommonUtil.mapPut(table, new Integer(49164), "TLS_ECDH_RSA_WITH_RC4_128_SHA (0xc00c)");
        CommonUtil.mapPut(table, new Integer(49165), "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA (0xc00d)");
        CommonUtil.mapPut(table, new Integer(49166), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA (0xc00e)");
        CommonUtil.mapPut(table, new Integer(49167), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA (0xc00f)");
        CommonUtil.mapPut(table, new Integer(49168), "TLS_ECDHE_RSA_WITH_NULL_SHA (0xc010)");
        CommonUtil.mapPut(table, new Integer(49169), "TLS_ECDHE_RSA_WITH_RC4_128_SHA (0xc011)");
        CommonUtil.mapPut(table, new Integer(49170), "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA (0xc012)");
        CommonUtil.mapPut(table, new Integer(49171), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA (0xc013)");
        CommonUtil.mapPut(table, new Integer(49172), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA (0xc014)");
        CommonUtil.mapPut(table, new Integer(49173), "TLS_ECDH_anon_WITH_NULL_SHA (0xc015)");
        CommonUtil.mapPut(table, new Integer(49174), "TLS_ECDH_anon_WITH_RC4_128_SHA (0xc016)");
        CommonUtil.mapPut(table, new Integer(49175), "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA (0xc017)");
        CommonUtil.mapPut(table, new Integer(49176), "TLS_ECDH_anon_WITH_AES_128_CBC_SHA (0xc018)");
        CommonUtil.mapPut(table, new Integer(49177), "TLS_ECDH_anon_WITH_AES_256_CBC_SHA (0xc019)");
        CommonUtil.mapPut(table, new Integer(49178), "TLS_SRP_SHA_WITH_3DES_EDE_CBC_SHA (0xc01a)");
        CommonUtil.mapPut(table, new Integer(49179), "TLS_SRP_SHA_RSA_WITH_3DES_EDE_CBC_SHA (0xc01b)");
        CommonUtil.mapPut(table, new Integer(49180), "TLS_SRP_SHA_DSS_WITH_3DES_EDE_CBC_SHA (0xc01c)");
        CommonUtil.mapPut(table, new Integer(49181), "TLS_SRP_SHA_WITH_AES_128_CBC_SHA (0xc01d)");
        CommonUtil.mapPut(table, new Integer(49182), "TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA (0xc01e)");
        CommonUtil.mapPut(table, new Integer(49183), "TLS_SRP_SHA_DSS_WITH_AES_128_CBC_SHA (0xc01f)");
        CommonUtil.mapPut(table, new Integer(49184), "TLS_SRP_SHA_WITH_AES_256_CBC_SHA (0xc020)");
        CommonUtil.mapPut(table, new Integer(49185), "TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA (0xc021)");
        CommonUtil.mapPut(table, new Integer(49186), "TLS_SRP_SHA_DSS_WITH_AES_256_CBC_SHA (0xc022)");
        CommonUtil.mapPut(table, new Integer(49187), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 (0xc023)");
        CommonUtil.mapPut(table, new Integer(49188), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 (0xc024)");
        CommonUtil.mapPut(table, new Integer(49189), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 (0xc025)");
        CommonUtil.mapPut(table, new Integer(49190), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 (0xc026)");
        CommonUtil.mapPut(table, new Integer(49191), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 (0xc027)");
        CommonUtil.mapPut(table, new Integer(49192), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 (0xc028)");
        CommonUtil.mapPut(table, new Integer(49193), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 (0xc029)");
        CommonUtil.mapPut(table, new Integer(49194), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 (0xc02a)");
        CommonUtil.mapPut(table, new Integer(49195), "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02b)");
        CommonUtil.mapPut(table, new Integer(49196), "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02c)");
        CommonUtil.mapPut(table, new Integer(49197), "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02d)");
        CommonUtil.mapPut(table, new Integer(49198), "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02e)");
        CommonUtil.mapPut(table, new Integer(49199), "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 (0xc02f)");
        CommonUtil.mapPut(table, new Integer(49200), "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 (0xc030)");
        CommonUtil.mapPut(table, new Integer(49201), "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 (0xc031)");
        CommonUtil.mapPut(table, new Integer(49202), "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 (0xc032)");
        CommonUtil.mapPut(table, new Integer(49203), "TLS_ECDHE_PSK_WITH_RC4_128_SHA (0xc033)");
        CommonUtil.mapPut(table, new Integer(49204), "TLS_ECDHE_PSK_WITH_3DES_EDE_CBC_SHA (0xc034)");
        CommonUtil.mapPut(table, new Integer(49205), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA (0xc035)");
        CommonUtil.mapPut(table, new Integer(49206), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA (0xc036)");
        CommonUtil.mapPut(table, new Integer(49207), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256 (0xc037)");
        CommonUtil.mapPut(table, new Integer(49208), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384 (0xc038)");
        CommonUtil.mapPut(table, new Integer(49209), "TLS_ECDHE_PSK_WITH_NULL_SHA (0xc039)");
        CommonUtil.mapPut(table, new Integer(49210), "TLS_ECDHE_PSK_WITH_NULL_SHA256 (0xc03a)");
        CommonUtil.mapPut(table, new Integer(49211), "TLS_ECDHE_PSK_WITH_NULL_SHA384 (0xc03b)");
        CommonUtil.mapPut(table, new Integer(49212), "TLS_RSA_WITH_ARIA_128_CBC_SHA256 (0xc03c)");
        CommonUtil.mapPut(table, new Integer(49213), "TLS_RSA_WITH_ARIA_256_CBC_SHA384 (0xc03d)");
        CommonUtil.mapPut(table, new Integer(49214), "TLS_DH_DSS_WITH_ARIA_128_CBC_SHA256 (0xc03e)");
        CommonUtil.mapPut(table, new Integer(49215), "TLS_DH_DSS_WITH_ARIA_256_CBC_SHA384 (0xc03f)");
        CommonUtil.mapPut(table, new Integer(49216), "TLS_DH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc040)");
        CommonUtil.mapPut(table, new Integer(49217), "TLS_DH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc041)");
        CommonUtil.mapPut(table, new Integer(49218), "TLS_DHE_DSS_WITH_ARIA_128_CBC_SHA256 (0xc042)");
        CommonUtil.mapPut(table, new Integer(49219), "TLS_DHE_DSS_WITH_ARIA_256_CBC_SHA384 (0xc043)");
        CommonUtil.mapPut(table, new Integer(49220), "TLS_DHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc044)");
        CommonUtil.mapPut(table, new Integer(49221), "TLS_DHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc045)");
        CommonUtil.mapPut(table, new Integer(49222), "TLS_DH_anon_WITH_ARIA_128_CBC_SHA256 (0xc046)");
        CommonUtil.mapPut(table, new Integer(49223), "TLS_DH_anon_WITH_ARIA_256_CBC_SHA384 (0xc047)");
        CommonUtil.mapPut(table, new Integer(49224), "TLS_ECDHE_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc048)");
        CommonUtil.mapPut(table, new Integer(49225), "TLS_ECDHE_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc049)");
        CommonUtil.mapPut(table, new Integer(49226), "TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc04a)");
        CommonUtil.mapPut(table, new Integer(49227), "TLS_ECDH_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc04b)");
        CommonUtil.mapPut(table, new Integer(49228), "TLS_ECDHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04c)");
        CommonUtil.mapPut(table, new Integer(49229), "TLS_ECDHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04d)");
        CommonUtil.mapPut(table, new Integer(49230), "TLS_ECDH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04e)");
        CommonUtil.mapPut(table, new Integer(49231), "TLS_ECDH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04f)");
        CommonUtil.mapPut(table, new Integer(49232), "TLS_RSA_WITH_ARIA_128_GCM_SHA256 (0xc050)");
        CommonUtil.mapPut(table, new Integer(49233), "TLS_RSA_WITH_ARIA_256_GCM_SHA384 (0xc051)");
        CommonUtil.mapPut(table, new Integer(49234), "TLS_DHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc052)");
        CommonUtil.mapPut(table, new Integer(49235), "TLS_DHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc053)");
        CommonUtil.mapPut(table, new Integer(49236), "TLS_DH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc054)");
        CommonUtil.mapPut(table, new Integer(49237), "TLS_DH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc055)");
        CommonUtil.mapPut(table, new Integer(49238), "TLS_DHE_DSS_WITH_ARIA_128_GCM_SHA256 (0xc056)");
        CommonUtil.mapPut(table, new Integer(49239), "TLS_DHE_DSS_WITH_ARIA_256_GCM_SHA384 (0xc057)");
        CommonUtil.mapPut(table, new Integer(49240), "TLS_DH_DSS_WITH_ARIA_128_GCM_SHA256 (0xc058)");
        CommonUtil.mapPut(table, new Integer(49241), "TLS_DH_DSS_WITH_ARIA_256_GCM_SHA384 (0xc059)");
        CommonUtil.mapPut(table, new Integer(49242), "TLS_DH_anon_WITH_ARIA_128_GCM_SHA256 (0xc05a)");
        CommonUtil.mapPut(table, new Integer(49243), "TLS_DH_anon_WITH_ARIA_256_GCM_SHA384 (0xc05b)");
        CommonUtil.mapPut(table, new Integer(49244), "TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05c)");
        CommonUtil.mapPut(table, new Integer(49245), "TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05d)");
        CommonUtil.mapPut(table, new Integer(49246), "TLS_ECDH_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05e)");
        CommonUtil.mapPut(table, new Integer(49247), "TLS_ECDH_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05f)");
        CommonUtil.mapPut(table, new Integer(49248), "TLS_ECDHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc060)");
        CommonUtil.mapPut(table, new Integer(49249), "TLS_ECDHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc061)");
        CommonUtil.mapPut(table, new Integer(49250), "TLS_ECDH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc062)");
        CommonUtil.mapPut(table, new Integer(49251), "TLS_ECDH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc063)");
        CommonUtil.mapPut(table, new Integer(49252), "TLS_PSK_WITH_ARIA_128_CBC_SHA256 (0xc064)");
        CommonUtil.mapPut(table, new Integer(49253), "TLS_PSK_WITH_ARIA_256_CBC_SHA384 (0xc065)");
        CommonUtil.mapPut(table, new Integer(49254), "TLS_DHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc066)");
        CommonUtil.mapPut(table, new Integer(49255), "TLS_DHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc067)");
        CommonUtil.mapPut(table, new Integer(49256), "TLS_RSA_PSK_WITH_ARIA_128_CBC_SHA256 (0xc068)");
        CommonUtil.mapPut(table, new Integer(49257), "TLS_RSA_PSK_WITH_ARIA_256_CBC_SHA384 (0xc069)");
        CommonUtil.mapPut(table, new Integer(49258), "TLS_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06a)");
        CommonUtil.mapPut(table, new Integer(49259), "TLS_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06b)");
        CommonUtil.mapPut(table, new Integer(49260), "TLS_DHE_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06c)");
        CommonUtil.mapPut(table, new Integer(49261), "TLS_DHE_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06d)");
        CommonUtil.mapPut(table, new Integer(49262), "TLS_RSA_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06e)");
        CommonUtil.mapPut(table, new Integer(49263), "TLS_RSA_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06f)");
        CommonUtil.mapPut(table, new Integer(49264), "TLS_ECDHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc070)");
        CommonUtil.mapPut(table, new Integer(49265), "TLS_ECDHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc071)");
        CommonUtil.mapPut(table, new Integer(49266), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc072)");
        CommonUtil.mapPut(table, new Integer(49267), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc073)");
        CommonUtil.mapPut(table, new Integer(49268), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc074)");
        CommonUtil.mapPut(table, new Integer(49269), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc075)");
        CommonUtil.mapPut(table, new Integer(49270), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc076)");
        CommonUtil.mapPut(table, new Integer(49271), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc077)");
        CommonUtil.mapPut(table, new Integer(49272), "TLS_ECDH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc078)");
        CommonUtil.mapPut(table, new Integer(49273), "TLS_ECDH_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc079)");
        CommonUtil.mapPut(table, new Integer(49274), "TLS_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07a)");
        CommonUtil.mapPut(table, new Integer(49275), "TLS_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07b)");
        CommonUtil.mapPut(table, new Integer(49276), "TLS_DHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07c)");
        CommonUtil.mapPut(table, new Integer(49277), "TLS_DHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07d)");
        CommonUtil.mapPut(table, new Integer(49278), "TLS_DH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07e)");
        CommonUtil.mapPut(table, new Integer(49279), "TLS_DH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07f)");
        CommonUtil.mapPut(table, new Integer(49280), "TLS_DHE_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc080)");
        CommonUtil.mapPut(table, new Integer(49281), "TLS_DHE_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc081)");
        CommonUtil.mapPut(table, new Integer(49282), "TLS_DH_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc082)");
        CommonUtil.mapPut(table, new Integer(49283), "TLS_DH_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc083)");
        CommonUtil.mapPut(table, new Integer(49284), "TLS_DH_anon_WITH_CAMELLIA_128_GCM_SHA256 (0xc084)");
        CommonUtil.mapPut(table, new Integer(49285), "TLS_DH_anon_WITH_CAMELLIA_256_GCM_SHA384 (0xc085)");
        CommonUtil.mapPut(table, new Integer(49286), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc086)");
        CommonUtil.mapPut(table, new Integer(49287), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc087)");
        CommonUtil.mapPut(table, new Integer(49288), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc088)");
        CommonUtil.mapPut(table, new Integer(49289), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc089)");
        CommonUtil.mapPut(table, new Integer(49290), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08a)");
        CommonUtil.mapPut(table, new Integer(49291), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08b)");
        CommonUtil.mapPut(table, new Integer(49292), "TLS_ECDH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08c)");
        CommonUtil.mapPut(table, new Integer(49293), "TLS_ECDH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08d)");
        CommonUtil.mapPut(table, new Integer(49294), "TLS_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc08e)");
        CommonUtil.mapPut(table, new Integer(49295), "TLS_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc08f)");
        CommonUtil.mapPut(table, new Integer(49296), "TLS_DHE_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc090)");
        CommonUtil.mapPut(table, new Integer(49297), "TLS_DHE_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc091)");
        CommonUtil.mapPut(table, new Integer(49298), "TLS_RSA_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc092)");
        CommonUtil.mapPut(table, new Integer(49299), "TLS_RSA_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc093)");
        CommonUtil.mapPut(table, new Integer(49300), "TLS_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc094)");
        CommonUtil.mapPut(table, new Integer(49301), "TLS_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc095)");
        CommonUtil.mapPut(table, new Integer(49302), "TLS_DHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc096)");
        CommonUtil.mapPut(table, new Integer(49303), "TLS_DHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc097)");
        CommonUtil.mapPut(table, new Integer(49304), "TLS_RSA_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc098)");
        CommonUtil.mapPut(table, new Integer(49305), "TLS_RSA_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc099)");
        CommonUtil.mapPut(table, new Integer(49306), "TLS_ECDHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc09a)");
        CommonUtil.mapPut(table, new Integer(49307), "TLS_ECDHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc09b)");
        CommonUtil.mapPut(table, new Integer(49308), "TLS_RSA_WITH_AES_128_CCM (0xc09c)");
        CommonUtil.mapPut(table, new Integer(49309), "TLS_RSA_WITH_AES_256_CCM (0xc09d)");
        CommonUtil.mapPut(table, new Integer(49310), "TLS_DHE_RSA_WITH_AES_128_CCM (0xc09e)");
        CommonUtil.mapPut(table, new Integer(49311), "TLS_DHE_RSA_WITH_AES_256_CCM (0xc09f)");
        CommonUtil.mapPut(table, new Integer(49312), "TLS_RSA_WITH_AES_128_CCM_8 (0xc0a0)");
        CommonUtil.mapPut(table, new Integer(49313), "TLS_RSA_WITH_AES_256_CCM_8 (0xc0a1)");
        CommonUtil.mapPut(table, new Integer(49314), "TLS_DHE_RSA_WITH_AES_128_CCM_8 (0xc0a2)");
        CommonUtil.mapPut(table, new Integer(49315), "TLS_DHE_RSA_WITH_AES_256_CCM_8 (0xc0a3)");
        CommonUtil.mapPut(table, new Integer(49316), "TLS_PSK_WITH_AES_128_CCM (0xc0a4)");
        CommonUtil.mapPut(table, new Integer(49317), "TLS_PSK_WITH_AES_256_CCM (0xc0a5)");
        CommonUtil.mapPut(table, new Integer(49318), "TLS_DHE_PSK_WITH_AES_128_CCM (0xc0a6)");
        CommonUtil.mapPut(table, new Integer(49319), "TLS_DHE_PSK_WITH_AES_256_CCM (0xc0a7)");
        CommonUtil.mapPut(table, new Integer(49320), "TLS_PSK_WITH_AES_128_CCM_8 (0xc0a8)");
        CommonUtil.mapPut(table, new Integer(49321), "TLS_PSK_WITH_AES_256_CCM_8 (0xc0a9)");
        CommonUtil.mapPut(table, new Integer(49322), "TLS_PSK_DHE_WITH_AES_128_CCM_8 (0xc0aa)");
        CommonUtil.mapPut(table, new Integer(49323), "TLS_PSK_DHE_WITH_AES_256_CCM_8 (0xc0ab)");
        CommonUtil.mapPut(table, new Integer(49324), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM (0xc0ac)");
        CommonUtil.mapPut(table, new Integer(49325), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM (0xc0ad)");
        CommonUtil.mapPut(table, new Integer(49326), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8 (0xc0ae)");
        CommonUtil.mapPut(table, new Integer(49327), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8 (0xc0af)");
        CommonUtil.mapPut(table, new Integer(52243), "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc13)");
        CommonUtil.mapPut(table, new Integer(52244), "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc14)");
        CommonUtil.mapPut(table, new Integer(52245), "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc15)");
        CommonUtil.mapPut(table, new Integer(65278), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xfefe)");
        CommonUtil.mapPut(table, new Integer(65279), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xfeff)");
        CommonUtil.mapPut(table, new Integer(65504), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xffe0)");
        CommonUtil.mapPut(table, new Integer(65505), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xffe1)");
        CommonUtil.mapPut(table, new Integer(65664), "SSL2_RC4_128_WITH_MD5 (0x010080)");
        CommonUtil.mapPut(table, new Integer(131200), "SSL2_RC4_128_EXPORT40_WITH_MD5 (0x020080)");
        CommonUtil.mapPut(table, new Integer(196736), "SSL2_RC2_128_CBC_WITH_MD5 (0x030080)");
        CommonUtil.mapPut(table, new Integer(262272), "SSL2_RC2_128_CBC_EXPORT40_WITH_MD5 (0x040080)");
        CommonUtil.mapPut(table, new Integer(327808), "SSL2_IDEA_128_CBC_WITH_MD5 (0x050080)");
        CommonUtil.mapPut(table, new Integer(393280), "SSL2_DES_64_CBC_WITH_MD5 (0x060040)");
        CommonUtil.mapPut(table, new Integer(458944), "SSL2_DES_192_EDE3_CBC_WITH_MD5 (0x0700c0)");
        CommonUtil.mapPut(table, new Integer(4865), "TLS_AES_128_GCM_SHA256 (0x1301)");
        CommonUtil.mapPut(table, new Integer(4866), "TLS_AES_256_GCM_SHA384 (0x1302)");
        CommonUtil.mapPut(table, new Integer(4867), "TLS_CHACHA20_POLY1305_SHA256 (0x1303)");
        CommonUtil.mapPut(table, new Integer(4868), "TLS_AES_256_GCM_SHA384 (0x1304)");
        CommonUtil.mapPut(table, new Integer(4869), "TLS_AES_128_GCM_SHA256 (0x1305)");
             
        return table;
    }
    
    /**
     * Without "*", returns the requested names that are available, in the order requested, joined
     * by ";". Matching is exact and case-sensitive, and a name requested twice appears twice. If
     * "*" appears anywhere, the rest of the selection is ignored and every available name is
     * returned in availableNames order. A null selection throws NullPointerException.
     */
    public static String filterNames(String selection) {
        StringBuilder result = new StringBuilder();
        Vector names = availableNames();

        if (selection.indexOf("*") == -1) {
            String[] requested = StringUtil.split(selection, ";", true);
            for (int i = 0; i < requested.length; i++) {
                if (names.contains(requested[i])) {
                    // The separator is written only between kept names, so rejected names leave no
                    // empty fields.
                    if (result.length() > 0) result.append(";");
                    result.append(requested[i]);
                }
            }
        } else {
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) result.append(";");
                result.append((String)names.get(i));
            }
        }

        return result.toString();
    }
    
    /**
     * The protocol version defaults to 768 (0x0300).
     */
    public CipherSuite(String suiteName, int code, int keyExchange, int macId, 
                String cipherName, int keySize, int versionGate, int offset) {
        this(suiteName, code, keyExchange, macId, 
            cipherName, keySize, versionGate, offset, 768);
    }
    
    /**
     * keySize is given in bits and stored in bytes: 128 becomes 16, 192 becomes 24, 40 becomes 5.
     * The offset argument is what getFlags returns.
     */
    public CipherSuite(String suiteName, int code, int keyExchange, int macId, 
                String cipherName, int keySize, int versionGate, int offset, int protocolVersion) {
        this.suiteName = suiteName;
        this.code = code;
        this.keyExchangeKind = keyExchange;
        this.macId = macId;
        this.versionGate = versionGate;
        this.flags = offset;
        this.cipherName = cipherName;
        this.keyLength = keySize / 8;
        this.protocolVersion = protocolVersion;
        // Every instance, copies included, gets its own HMAC and cipher objects, so no two
        // instances share MAC or cipher state.
        this.hmac = new CryptoUtil();
        this.cipher = new CryptoUtil();
    }
    
    public String getCipherName() {
        return this.cipherName;
    }
    
    public int getMacLength() {
        return CryptoUtil.macLengthOf(hmacName(this.macId));
    }
    
    public int getKeyBits() {
        return CryptoUtil.keyBitsOf(cipherName);
    }

    public int getKeyLength() {
        return this.keyLength;
    }

    /**
     * Export suites (isWeak) use 8 for DES and 16 for everything else. Otherwise 3DES uses 8 and
     * AES uses 16. Any other cipher falls back to the key length, so AES-GCM 256 gives 32 and RC4
     * 128 gives 16.
     */
    public int getIvLength() {
        if (isWeak())
            return this.cipherName.equals("DES") ? 8 : 16;
        if (this.cipherName.equals("3DES"))
            return 8;
        if (this.cipherName.equals("AES"))
            return 16;
        return getKeyLength();
    }

    /**
     * The three TLS 1.3 codes 0x1301 to 0x1303 use a 12-byte nonce. Every other suite derives the
     * nonce length from the cipher's key bits.
     */
    public int getNonceLength() {
        if (this.code != 0x1301 && this.code != 0x1302 && this.code != 0x1303)
            return getKeyBits() / 8;
        return 12;
    }

    public int getKeyExchange() {
        return this.keyExchangeKind;
    }
    
    /**
     * Kinds 1 to 15 are the ones used in the constant table. Any other kind, including 0 used by
     * the TLS 1.3 suites, returns null.
     */
    public String getKeyExchangeName() {
        
        switch (this.getKeyExchange()) {
            case 1:
            case 2: 
                return "RSA";
            case 3:
            case 4: 
                return "DH";
            case 5:
            case 6:
            case 7:
            case 8:
                return "DH Ephemeral";
            case 9:
            case 10:
                return "DH Anonymous";
            case 11:
                return "ECDH Ephemeral ECDSA";
            case 12:
                return "ECDH Ephemeral RSA";
            case 13:
            case 14:
                return "ECDH";
            case 15:
                return "ECDH Anonymous";
            default:
                return null;
        }
    }
    
    /**
     * Must be called before the cipher is first initialized, because initialize reads both
     * randoms. The arrays are stored as given, not copied.
     */
    public void setSecrets(byte[] clientRandom, byte[] serverRandom) {
        this.clientRandom = clientRandom;
        this.serverRandom = serverRandom;
    }
    
    public byte[] getClientRandom() {
        return this.clientRandom;
    }
    
    /**
     * initMac runs before the field is stored. If it throws InvalidInputException, getMacKey still
     * returns the previous key.
     */
    public void setMacKey(byte[] macKey) throws InvalidInputException {
        this.hmac.initMac(hmacName(this.macId), macKey);
        this.macKey = macKey;
    }

    public void setSeed(byte[] seed) {
        this.seed = seed;
    }

    public byte[] getSeed() {
        return this.seed;
    }

    /**
     * 16 for AES-GCM and CHACHA20-POLY1305, and 0 for every other cipher.
     */
    public int getTagLength() {
        return isAead() ? 16 : 0;
    }

    public byte[] getMacKey() {
        return this.macKey;
    }

    public boolean isRc4() {
        return getCipherName().equals("RC4");
    }

    public boolean isAead() {
        return getCipherName().equals("AES-GCM") ||
            getCipherName().equals("CHACHA20-POLY1305");
    }

    /**
     * Only MAC id 1 selects the 48-byte MD5 pad. Every other id, SHA-2 ids included, gets the
     * 40-byte SHA1 pad.
     */
    public byte[] getInnerPad() {
        if (this.macId == 1) return IPAD_MD5;
        return IPAD_SHA1;
    }

    /**
     * Uses the same id rule as getInnerPad, with 0x5c in place of 0x36.
     */
    public byte[] getOuterPad() {
        if (this.macId == 1) return OPAD_MD5;
        return OPAD_SHA1;
    }

    /**
     * Returns null for an id outside 1 to 5.
     */
    public String getHashName() {
        switch (this.macId) {
            case 1: return "MD5";
            case 2: return "SHA1";
            case 3: return "SHA256";
            case 4: return "SHA384";
            case 5: return "SHA512";
        }
        return null;
    }
    
    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    public int getMacId() {
        return this.macId;
    }

    /**
     * Ids 1 to 4 cover every MAC id used in the constant table. Any other id gives an empty name.
     */
    public static String hmacName(int index) {
        switch (index) {
            case 1: return "HMACMD5";
            case 2: return "HMACSHA1";
            case 3: return "HMACSHA256";
            case 4: return "HMACSHA384";
        }
        return "";
    }
    
    /**
     * The reset comes first, so each call MACs only data and ignores anything fed to this instance
     * before.
     */
    public byte[] computeMac(byte[] data) throws InvalidInputException {
        this.hmac.reset();
        this.hmac.update(data, true);
        return this.hmac.doFinal();
    }
    
    /**
     * Does nothing for suites that are not AEAD. A non-empty nonce initializes the cipher with the
     * encrypt flag and keeps the nonce for encrypt. A null or empty nonce initializes it with the
     * decrypt flag. Whichever call initializes first fixes that flag for this instance, because
     * later calls skip initialize and only replace the key material.
     */
    public void initCipher(byte[] keyMaterial, byte[] iv, byte[] nonce) throws Exception {
        if (!isAead()) return;
        
        if (nonce != null && nonce.length > 0) {
            if (!this.cipher.isInitialized())
                this.cipher.initialize(this.cipherName, this.clientRandom, this.serverRandom, true, 1, 1);
            this.aeadNonce = nonce;
            // Key material is reloaded on every call, even when the cipher was already
            // initialized.
            this.cipher.setKeyMaterial(keyMaterial, 16, iv);
        } else {
            if (!this.cipher.isInitialized())
                this.cipher.initialize(this.cipherName, this.clientRandom, this.serverRandom, false, 1, 1);
            this.cipher.setKeyMaterial(keyMaterial, 16, iv);
        }
    }

    /**
     * Initializes with the decrypt flag only if neither initCipher nor encrypt has initialized the
     * cipher first. The whole buffer goes to the cipher in one call.
     */
    public byte[] decrypt(byte[] buffer) throws Exception {
        if (!this.cipher.isInitialized())
            this.cipher.initialize(this.cipherName, this.clientRandom, this.serverRandom, false, 1, 1);
        if (isAead())
            return this.cipher.openAead(buffer, 0, buffer.length, true);
        else
            return this.cipher.decryptBlocks(buffer, 0, buffer.length, false);
    }

    /**
     * On the AEAD path the nonce is appended after the plaintext, and both go to sealAead as one
     * buffer. For example, 100 bytes of input and a 12-byte nonce give a 112-byte buffer. Only
     * initCipher with a non-empty nonce sets aeadNonce, so that call must come first, or
     * aeadNonce.length throws NullPointerException.
     */
    public byte[] encrypt(byte[] input) throws Exception {
        // If nothing has initialized the cipher yet, this initializes it with the encrypt flag
        // (true). Initialization reads the randoms from setSecrets, so they must already be set.
        if (!this.cipher.isInitialized())
            this.cipher.initialize(this.cipherName, this.clientRandom, this.serverRandom, true, 1, 1);
        if (isAead()) {
            byte[] combined = new byte[input.length + this.aeadNonce.length];
            System.arraycopy(input, 0, combined, 0, input.length);
            System.arraycopy(this.aeadNonce, 0, combined, input.length, this.aeadNonce.length);
            return this.cipher.sealAead(combined, 0, combined.length, true);
        } else
            return this.cipher.encryptBlocks(input, 0, input.length, false);
    }

    public String getSuiteName() {
        return this.suiteName;
    }
    
    public int getCode() {
        return this.code;
    }
    
    /**
     * Kinds 9 and 10 are the DH_anon suites and 15 is ECDH_anon.
     */
    public boolean isAnonymous() {
        return this.keyExchangeKind == 9
            || this.keyExchangeKind == 10
            || this.keyExchangeKind == 15;
    }
    
    /**
     * Kinds 1, 2, 4, 7, 8 and 12 cover suites with an RSA server key, including DHE_RSA (7, 8) and
     * ECDHE_RSA (12). selectSuite pairs these with RSA certificates.
     */
    public boolean isRsa() {
        return this.keyExchangeKind == 1 ||
            this.keyExchangeKind == 2 ||
            this.keyExchangeKind == 4 ||
            this.keyExchangeKind == 7 ||
            this.keyExchangeKind == 8 ||
            this.keyExchangeKind == 12;
    }
    
    /**
     * Kinds 3, 5 and 6 are the DSS-signed DH suites, which selectSuite pairs with DSA
     * certificates. The DHE_RSA kinds 7 and 8 are counted under isRsa, not here.
     */
    public boolean isDh() {
        return this.keyExchangeKind == 3
                || this.keyExchangeKind == 5
                || this.keyExchangeKind == 6;
    }
    
    /**
     * These are the export kinds in the table: 2 for RSA_EXPORT, 6 for DHE_DSS_EXPORT, 8 for
     * DHE_RSA_EXPORT, and 10 for DH_anon_EXPORT.
     */
    public boolean isWeak() {
        return this.keyExchangeKind == 2
            || this.keyExchangeKind == 8
            || this.keyExchangeKind == 6
            || this.keyExchangeKind == 10;
    }

    public boolean isEcc() {
        return isEcdhEphemeral() || isEcdhStatic();
    }

    /**
     * Includes 15 (ECDH_anon), so anonymous ECDH also counts as static ECDH.
     */
    public boolean isEcdhStatic() {
        return this.keyExchangeKind == 13
            || this.keyExchangeKind == 14
            || this.keyExchangeKind == 15;
    }

    public boolean isEcdhEphemeral() {
        return this.keyExchangeKind == 11
            || this.keyExchangeKind == 12;
    }

    public boolean matchesAny(String[] names) {
        for (int i = 0; i < names.length; ++i)
            if (StringUtil.matchesName(names[i], this.suiteName))
                return true;
        
        return false;
    }

    /**
     * Returns versionGate, which is 1 or 2 for every suite in the table, when clientVersion is
     * 0x0303, a version TlsState knows, or 0xfefd. Any other version gives 0, a value no suite
     * uses.
     */
    public int usableFor(int clientVersion) {
        if (clientVersion != 0x0303 &&
                !TlsState.isKnownVersion((short)(clientVersion & 0xFFFF)) &&
                (clientVersion & 0xFFFF) != 0xfefd)
            return 0;
        
        return this.versionGate;
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * The availability check upper-cases the name, but findByName compares the name exactly as
     * given. A name must match the table string case for case to get a code. -1 means unavailable
     * or unknown.
     */
    public static int codeOf(String name, boolean availableOnly) {
        if (availableOnly && !availableNames().contains(name.toUpperCase())) {
            return -1;
        }

        CipherSuite suite = findByName(name);
        return (suite == null) ? -1 : suite.code;
    }

    /**
     * Returns suite codes in preference order. A wildcard filter starts from defaultSuites.
     * Otherwise the named suites, looked up among all of byCode, replace that list, so explicit
     * names can select suites outside the defaults. Weak suites, suites above maxVersion and, when
     * asked, unavailable suites are then removed.
     */
    public static int[] supportedCodes(String filter, int maxVersion, 
            boolean includeWeak, int keyAlgorithm, boolean availableOnly) {

        Vector suites = new Vector();
        
        for (int i = 0; i < defaultSuites.size(); ++i) {
            suites.add(defaultSuites.get(i));
        }
        
        if (filter.indexOf("*") == -1) {
            String[] names = StringUtil.split(filter, ";", true);
            
            // The default list copied above is discarded. Names not found in the table are skipped
            // without error.
            suites = new Vector(); // Vector<CipherSuite>
            
            for (int i = 0; i < names.length; ++i) {
                CipherSuite suite = findByName(names[i]);
                if (suite != null)
                    suites.add(suite);
            }
        }
        
        if (!includeWeak) {
            Vector unfiltered = suites; // Vector<CipherSuite>
            suites = new Vector(); // Vector<CipherSuite>
            for (int i = 0; i < unfiltered.size(); ++i) {
                CipherSuite suite = (CipherSuite)unfiltered.get(i);
                if (!suite.isWeak())
                    suites.add(suite);
            }
        }

        // Walks backwards so that removeElementAt does not shift entries not yet visited. With
        // maxVersion 0x0303 the three TLS 1.3 suites are removed; with 0x0302 every 0x0303 suite
        // goes as well. When keyAlgorithm is 12288, only suites at 0x0304 remain.
        for (int i = suites.size() - 1; i >= 0; --i) {
            CipherSuite suite = (CipherSuite)suites.get(i);
            if (suite.protocolVersion > maxVersion) {
                suites.removeElementAt(i);
            } else if (keyAlgorithm == 12288
                    && suite.protocolVersion < 0x0304) {
                suites.removeElementAt(i);
            }
        }
        
        if (availableOnly) {
            for (int i = suites.size() - 1; i >= 0; --i) {
                CipherSuite suite = (CipherSuite)suites.get(i);
                if (!availableNames().contains(suite.suiteName))
                    suites.removeElementAt(i);
            }
        }
        
        int[] result = new int[suites.size()];
        for (int i = 0; i < result.length; ++i)
            result[i] = ((CipherSuite)suites.get(i)).code;

        return result;
    }
    
    /**
     * Returns a new copy, so keys and randoms set on it stay off the shared entry. An unknown code
     * returns null.
     */
    public static CipherSuite forCode(int suiteCode) throws Exception {
        CipherSuite suite = (CipherSuite)CommonUtil.mapGet(byCode, 
                    new Integer(suiteCode));
        return (suite != null) ? suite.copy() : null;
    }

    /**
     * Chooses the server's suite. The order of allowedCodes is the preference order. A suite is
     * kept only if it is in byCode, its key-exchange name does not match "DH", it passes the weak
     * and name filters, and it fits the certificate. With preferTls13, the first kept 0x0304 suite
     * wins and maxVersion is not checked. Otherwise the first kept suite at or below maxVersion
     * wins. The result is the table instance itself, not a copy as forCode returns. Returns null
     * when nothing fits.
     */
    public static CipherSuite selectSuite(int[] allowedCodes, Certificate2 certificate, 
                Vector clientSuites,
                String filter, boolean includeAnonymous, boolean includeWeak, 
                boolean preferTls13, int maxVersion) throws Exception {

        boolean wildcard = filter.indexOf("*") >= 0;
        String[] names = StringUtil.split(filter, ";", true);
        
        Vector suites = new Vector(); // Vector<CipherSuite>
        
        int certCurve = -1;

        // Only EC and EdDSA certificates get a curve id. For every other key type certCurve stays
        // -1.
        if (certificate != null && (certificate.getKeyType() == Certificate2.KEY_EC || certificate.getKeyType() == Certificate2.KEY_EDDSA)) {
            certCurve = KeyUtil.curveIdOf(certificate.getPublicKey());
        }
        
        boolean clientEcc = false;
        boolean clientMatch = false;
        // A null clientSuites leaves clientEcc false, which rules out every ECC suite further
        // down.
        for (int i = 0; clientSuites != null && i < clientSuites.size(); ++i) {
            int code = ((Integer)clientSuites.get(i)).intValue();
            CipherSuite offered = (CipherSuite)CommonUtil.mapGet(byCode, new Integer(code));
            if (offered != null && offered.isEcc()) clientEcc = true;
            if (code == certCurve) clientMatch = true;
        }

        for (int i = 0; i < allowedCodes.length; ++i) {
            CipherSuite suite = (CipherSuite)CommonUtil.mapGet(byCode, 
                            new Integer(allowedCodes[i]));
            
            if (suite != null && 
                !StringUtil.matchesName(suite.getKeyExchangeName(), "DH") &&
                (includeWeak || !suite.isWeak()) && (wildcard || suite.matchesAny(names))) {
                if (wildcard) {
                    // With a wildcard filter, only suites listed in defaultSuites qualify.
                    if (!isKnownName(suite.getSuiteName())) continue;
                }

                // Anonymous suites depend only on includeAnonymous and ignore the certificate.
                // Without a certificate, no other kind of suite can be chosen.
                if (suite.isAnonymous()) {
                    if (includeAnonymous) {
                        suites.add(suite);
                    }
                } else if (certificate != null) {
                    // With preferTls13, 0x0304 suites are accepted whatever the certificate's key
                    // type.
                    if (preferTls13 && suite.protocolVersion == 0x0304) {
                        suites.add(suite);
                    }
                    else if (certificate.getKeyType() == Certificate2.KEY_RSA
                        && suite.isRsa()) {
                        suites.add(suite);
                    }
                    else if (certificate.getKeyType() == Certificate2.KEY_DSA
                        && suite.isDh()) {
                        suites.add(suite);
                    } else if ((certificate.getKeyType() == Certificate2.KEY_EC
                        || certificate.getKeyType() == Certificate2.KEY_EDDSA) 
                        && suite.isEcc() && clientEcc
                        && (!suite.isEcdhStatic() || clientMatch)
                        ) {
                        // Reached only for EC or EdDSA certificates, and only when the client
                        // offered at least one ECC suite. Static ECDH suites also require
                        // clientMatch.
                        suites.add(suite);
                    }
                }
            }
        }
        
        if (suites.size() > 0) {
            if (preferTls13) {
                for (int i = 0; i < suites.size(); ++i) {
                    CipherSuite suite = (CipherSuite)suites.get(i);
                    if (suite.protocolVersion == 0x0304)
                        return suite;
                }
            }
            for (int i = 0; i < suites.size(); ++i) {
                CipherSuite suite = (CipherSuite)suites.get(i);
                if (suite.protocolVersion <= maxVersion)
                    return suite;
            }
        }
        
        return null;
    }
    
    @Override
    public String toString() {
        return this.suiteName + " (0x" + StringUtil.toHex(this.code, 2, false) + ")";
    }
    
    /**
     * Copies only the suite description. Randoms, MAC key, seed, nonce and cipher state all start
     * empty. keyLength * 8 restores the bit size exactly, because every size in the table is a
     * whole number of bytes.
     */
    public CipherSuite copy() throws Exception {
        return new CipherSuite(this.suiteName, this.code, this.keyExchangeKind, 
                this.macId, this.cipherName, this.keyLength * 8,
                    this.versionGate, this.flags, this.protocolVersion);
    }

    /**
     * A linear walk over every code, comparing the name string exactly and case-sensitively.
     * Returns null when no suite has that name. Unlike isKnownName, it does not use matchesName.
     */
    private static CipherSuite findByName(String name) {

        ElementIterator it = CommonUtil.keyIterator(byCode);
        
        while (it.moveNext()) {
            int code = ((Integer)it.getCurrent()).intValue();
            CipherSuite suite = (CipherSuite)CommonUtil.mapGet(byCode, new Integer(code));
            if (name.equals(suite.getSuiteName()))
                return suite;
        }
        
        return null;
    }

    /**
     * Checks the name with StringUtil.matchesName against defaultSuites only, not against all of
     * byCode.
     */
    private static boolean isKnownName(String name) {
        for (int i = 0; i < defaultSuites.size(); ++i) {
            CipherSuite suite = defaultSuites.get(i);
            if (StringUtil.matchesName(name, suite.getSuiteName()))
                return true;
        }
        
        return false;
    }

    /**
     * A single HMAC of data keyed with secret, with no expansion. The output length is the digest
     * length of hmacName(macId).
     */
    public static byte[] computePrf(int macId, byte[] secret, byte[] data) throws Exception {
        return CryptoUtil.hmac(CipherSuite.hmacName(macId), secret, data);
    }
    
    /**
     * The caller chooses the output length. See buildHashInput for how label, seed and suffix are
     * combined before pHash runs.
     */
    public static byte[] prfWithSeed(int macId, byte[] secret, byte[] label, byte[] seed, int length, byte[] suffix) {

        byte[] data = CipherSuite.buildHashInput(label, length, seed, suffix);

        return CipherSuite.pHash(macId, secret, data, length);
    }

    /**
     * Same as prfWithSeed, except the output length is the MAC length of the HMAC that macId
     * selects.
     */
    public static byte[] prfDefault(int macId, byte[] secret, byte[] label, byte[] seed, byte[] suffix) throws Exception {
        int length = CryptoUtil.macLengthOf(CipherSuite.hmacName(macId));

        return CipherSuite.prfWithSeed(macId, secret, label, seed, length, suffix);
    }

    /**
     * Expands secret and seed into length bytes. Block n is the HMAC of block n-1, the seed and
     * the byte n. Block 0 is empty, so block 1 is HMAC(seed || 0x01). Blocks are appended until
     * there are at least length bytes, then the result is cut to length. With HMACSHA256 (32-byte
     * blocks) and length 48, two blocks give 64 bytes and the last 16 are dropped.
     */
    public static byte[] pHash(int macId, byte[] secret, byte[] seed, int length) {

        try {

            // A new HMAC object is made on every call, so this static method shares no state with
            // callers. The instance hmac used by computeMac is never touched here.
            CryptoUtil hmacA = new CryptoUtil();
            hmacA.initMac(hmacName(macId), secret);
            int outSize = length;
            
            // outSize only bounds the loop. It is at least one digest long, so even a very small
            // length runs at least one block.
            if (hmacA.getDigestLength() > outSize)
                outSize = hmacA.getDigestLength();
            
            // A length of zero or less asks for exactly one full digest, for example 32 bytes with
            // HMACSHA256.
            if (length <= 0) length = outSize;
            
            ByteBuilder result = new ByteBuilder();
            byte[] previous = new byte[0];
            // each block hashes the previous output, the seed and a counter byte
            for (int i = 1; i <= outSize; ++i) {
                ByteBuilder toHash = new ByteBuilder(previous);
                toHash.append(seed);
                toHash.appendByte((byte)(i & 0xFF));
                
                hmacA.reset();
                hmacA.update(toHash.toBytes(), true);
                byte[] res = hmacA.doFinal();
                result.append(res);
                
                if (result.size() >= length)
                    break;
                previous = res;
            }
            
            return result.slice(0, length);
            
        } catch (Exception ex) {
            // Any failure while setting up or running the HMAC comes out as SshException. The
            // method declares no checked exception, so SshException must be unchecked.
            throw new SshException(ex);
        }
    }

    /**
     * Lays out the PRF input as: the output length as one byte, a short holding data2.length +
     * seed.length, data2, seed, a short holding data1.length, then data1. prfWithSeed passes the
     * label as seed, the PRF seed as data1 and the suffix as data2. So the label comes after the
     * suffix, and the two share one length field.
     */
    public static byte[] buildHashInput(byte[] seed, int length, byte[] data1, byte[] data2) {
        
        SshPacket packet = new SshPacket();
        packet.writeByte(length);
        packet.writeShort(data2.length + seed.length);
        packet.writeBytes(data2);
        packet.writeBytes(seed);
        packet.writeShort(data1.length);
        packet.writeBytes(data1);
        
        return packet.toBytes();
    }

    /**
     * Codes 0xc01a to 0xc022, which are the SRP suites in the name table, and every code from
     * 0xc033 up fall outside both ranges.
     */
    public static boolean isEccCode(int code) {
        return (code >= 0xc001 && code <= 0xc019) ||
               (code >= 0xc023 && code <= 0xc032);
    }

    /**
     * An empty array gives false.
     */
    public static boolean containsEcc(int[] codes) {
        for (int i = 0; i < codes.length; ++i)
            if (isEccCode(codes[i]))
                return true;

        return false;
    }

}
