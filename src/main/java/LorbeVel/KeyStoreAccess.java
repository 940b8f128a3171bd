package LorbeVel;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

/**
 * Access to stored keys and certificates used for lookup, signing and adding entries.
 */
interface KeyStoreAccess {

    public abstract Certificate[] getCertificateChain(String keyStorePassword);

    public abstract void loadKeyStore(CertificateConfig certificateConfig) throws Exception;

    public abstract RequestSettings getKey(String symmetricKeyIv);

    public abstract RequestSettings getEntry(String keyStorePassword, byte[] holderPassword);

    public abstract RequestSettings getEntry(String keyStorePassword, String keyVaultUrl);

    public abstract Certificate2[] getCertificates(String tenant);

    public abstract X509Certificate getCertificate();

    public abstract int size();

    public abstract String getAlias(String keyAlias);

    public abstract boolean containsKey(String alias);

    public abstract String getPassword(String alias);

    public abstract PrivateKey getPrivateKey(String password);

    public abstract String sign(String path, byte[] content);

    public abstract PublicKey getPublicKey(String path, byte[] content);

    public abstract void setEntry(int map, byte[] key, String name);

    public abstract void addCertificate(X509Certificate certificate);

    public abstract Hashtable getTable();

}
