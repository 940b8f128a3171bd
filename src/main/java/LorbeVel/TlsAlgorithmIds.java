package LorbeVel;

/**
 * Fixed byte tables shared by the TLS code; their order is kept as written.
 */
class TlsAlgorithmIds
{
    static public final byte[] signatureIds = new byte[]
    { 8, 9, 10, 11, 2, 1, 3, 12, 14 };
    
    static public final byte[] hashIds = new byte[]
    { 8, 9, 10, 11, 2, 1, 3 };
    
    static public final byte[] groupIds = new byte[]
    { 8, 9, 10, 2, 11 };
    
    static public final byte[] contentTypes = new byte[]
    { 1, 16, 17, 19, 22, 27, 28 };
    
    static public final byte[] handshakeTypes = new byte[]
    { 1, 17, 19 };
    
    static public final byte[] extensionTypes = new byte[]
    { 9, 8, 7, 4, 10, 1, 2, 3 };
    
    static public final byte[] pointFormats = new byte[]
    { 9, 8, 7 };
    
    static public final byte[] supportedVersions = new byte[]
    { 2, 9, 8, 7 };
    
    static public final byte[] certificateTypes = TlsDefaults.defaultCertificateTypes;
    
    static public final byte[] compressionMethods = new byte[]
    { 1, 2, 3, 0 };
    
    static public final byte[] cipherTypes = new byte[]
    { 9, 2, 9, 3, 8, 2, 8, 3, 7, 2, 7, 3 };
    
    /**
     * The byte arrays from here down are DER-encoded object identifier bodies, without the tag and
     * length bytes.
     */
    static public final byte[] ecPublicKeyOid = new byte[]
            {42, (byte)-122, 72, (byte)-50, 61, 3 , 1, 7};
    
    static public final byte[] secp384r1Oid = new byte[]
            {43, (byte)-127, 4, 0, 34};
    
    static public final byte[] secp521r1Oid = new byte[]
            {43, (byte)-127, 4, 0, 35};
    
    static public final byte[] secp256k1Oid = new byte[]
            {43, (byte)-127, 4, 0, 10};
    
    static public final byte[] ed25519Oid = new byte[]
            {43, 6, 1, 4, 1, (byte)-38, 71, 15, 1};
    
    static public final byte[] ed448Oid = new byte[]
            {43, 6, 1, 4, 1, (byte)-105, 85, 1, 5, 1};
    
    static public final byte[] rsaPssOid = new byte[]
            {43, 36, 3, 3, 2, 8, 1, 1, 7};
    
    static public final byte[] sha256Oid = new byte[]
            {43, 36, 3, 3, 2, 8, 1, 1, 11};
    
    static public final byte[] sha512Oid = new byte[]
            {43, 36, 3, 3, 2, 8, 1, 1, 13};
}
