package LorbeVel;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Certificate and key helpers: loading keys into a KeyContainer, key text (PEM) output, name
 * comparison, fingerprints, extension encoding, key stores and chain / host name validation
 * against the JDK's trusted certificates.
 */
class CertUtil {

  /** Format of exported keys: 0 PKCS#8 PEM, 1 traditional (PKCS#1 / SEC1) PEM. */
  static int keyFormat = 0;

  private static final String[] STORE_TYPE_NAMES = { "User", "Machine", "PFXFile", "PFXBlob", "JKSFile", "JKSBlob",
      "PEMKeyFile", "PEMKeyBlob", "PublicKeyFile", "PublicKeyBlob", "SSHPublicKeyBlob", "P7BFile", "P7BBlob",
      "SSHPublicKeyFile", "PPKFile", "PPKBlob", "XMLFile", "XMLBlob" };

  static String storeTypeName(int storeType) {
    if (storeType == 99) return "Auto";
    return storeType >= 0 && storeType < STORE_TYPE_NAMES.length ? STORE_TYPE_NAMES[storeType] : "" + storeType;
  }

  // ---------------------------------------------------------------- key containers

  /** Loads a key (PEM, XML or SSH text) into kc; throws when the text holds no key. */
  static void loadKey(KeyContainer kc, String keyText) {
    Certificate2 c = new Certificate2(99, keyText, "", "*");
    kc.publicKey = c.getPublicKey();
    kc.privateKey = c.getPrivateKey();
    kc.rsaKey = (RsaKeyPacket) decode(c);
    kc.status = 1;
  }

  static void attach(KeyContainer kc, String keyText) {
    loadKey(kc, keyText);
  }

  /** Like loadKey, but reports failure in kc.status (1 loaded, 0 not). */
  static void parseKey(KeyContainer kc, String keyText) {
    try {
      loadKey(kc, keyText);
    } catch (RuntimeException e) {
      kc.status = 0;
    }
  }

  /** Loads a public key from its DER SubjectPublicKeyInfo. */
  static void loadPublicKey(KeyContainer kc, byte[] spki) {
    Certificate2 c = new Certificate2(9, spki, "", "*");
    kc.publicKey = c.getPublicKey();
    kc.status = kc.publicKey == null ? 0 : 1;
  }

  /** The RSA key material of a certificate's key (private parts included when held), or null. */
  static Object decode(Certificate2 cert) {
    PublicKey pub = cert.getPublicKey();
    PrivateKey priv = cert.getPrivateKey();
    if (priv instanceof RSAPrivateCrtKey) {
      RSAPrivateCrtKey k = (RSAPrivateCrtKey) priv;
      RsaKeyPacket p = new RsaKeyPacket();
      p.modulus = CryptoUtil.unsigned(k.getModulus());
      p.publicExponent = CryptoUtil.unsigned(k.getPublicExponent());
      p.privateExponent = CryptoUtil.unsigned(k.getPrivateExponent());
      p.primeP = CryptoUtil.unsigned(k.getPrimeP());
      p.primeQ = CryptoUtil.unsigned(k.getPrimeQ());
      p.exponentP = CryptoUtil.unsigned(k.getPrimeExponentP());
      p.exponentQ = CryptoUtil.unsigned(k.getPrimeExponentQ());
      p.crtCoefficient = CryptoUtil.unsigned(k.getCrtCoefficient());
      return p;
    }
    if (pub instanceof java.security.interfaces.RSAPublicKey) {
      java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) pub;
      RsaKeyPacket p = new RsaKeyPacket();
      p.modulus = CryptoUtil.unsigned(k.getModulus());
      p.publicExponent = CryptoUtil.unsigned(k.getPublicExponent());
      return p;
    }
    return null;
  }

  /** The private key of kc as PEM text (or the public key when it has no private key). */
  static String keyToString(KeyContainer kc) {
    return kc.privateKey != null ? privateKeyToString(kc, "") : publicKeyToString(kc);
  }

  /** The private key as PEM; with a password it is encrypted (PBES2, AES-256). */
  static String privateKeyToString(KeyContainer kc, String password) {
    if (kc == null || kc.privateKey == null) return "";
    try {
      byte[] pkcs8 = kc.privateKey.getEncoded();
      if (password != null && !password.isEmpty()) {
        String alg = "PBEWithHmacSHA256AndAES_256";
        byte[] salt = CryptoUtil.randomBytes(16);
        PBEParameterSpec spec = new PBEParameterSpec(salt, 10000, new javax.crypto.spec.IvParameterSpec(CryptoUtil.randomBytes(16)));
        Cipher c = Cipher.getInstance(alg);
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(password.toCharArray())), spec);
        byte[] encrypted = c.doFinal(pkcs8);
        AlgorithmParameters pbes2 = AlgorithmParameters.getInstance("PBES2");
        pbes2.init(c.getParameters().getEncoded());
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(pbes2, encrypted);
        return toPem(info.getEncoded(), "ENCRYPTED PRIVATE KEY");
      }
      if (keyFormat == 1 && kc.privateKey instanceof RSAPrivateCrtKey)
        return toPem(octetStringContent(derChild(pkcs8, 2)), "RSA PRIVATE KEY");
      return toPem(pkcs8, "PRIVATE KEY");
    } catch (Exception e) {
      throw new ParseException(270, "Cannot export the private key: " + e.getMessage());
    }
  }

  static String publicKeyToString(KeyContainer kc) {
    if (kc == null) return "";
    PublicKey pub = kc.publicKey != null ? kc.publicKey : publicKeyOf(kc.privateKey);
    return pub == null ? "" : toPem(pub.getEncoded(), "PUBLIC KEY");
  }

  static String toPem(byte[] der, String label) {
    return "-----BEGIN " + label + "-----\r\n" + Base64.getMimeEncoder(64, new byte[] { 13, 10 }).encodeToString(der)
        + "\r\n-----END " + label + "-----";
  }

  /** The public key belonging to a private key (RSA, DSA, EC), or null for other kinds. */
  static PublicKey publicKeyOf(PrivateKey key) {
    try {
      if (key instanceof RSAPrivateCrtKey) {
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
      }
      if (key instanceof DSAPrivateKey) {
        DSAParams p = ((DSAPrivateKey) key).getParams();
        BigInteger y = p.getG().modPow(((DSAPrivateKey) key).getX(), p.getP());
        return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(y, p.getP(), p.getQ(), p.getG()));
      }
      if (key instanceof ECPrivateKey) {
        ECPrivateKey k = (ECPrivateKey) key;
        ECPoint q = EcMath.multiply(k.getParams(), k.getS());
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(q, k.getParams()));
      }
    } catch (Exception e) {
      throw new ParseException(270, e.getMessage());
    }
    return null;
  }

  /** An EC private key from its SEC1 (RFC 5915) DER encoding. */
  static PrivateKey ecPrivateKeyFromSec1(byte[] der) throws Exception {
    int[] pos = { 0 };
    derHeader(der, pos);
    int len = derHeader(der, pos); // version
    pos[0] += len;
    len = derHeader(der, pos); // privateKey OCTET STRING
    BigInteger s = new BigInteger(1, Arrays.copyOfRange(der, pos[0], pos[0] + len));
    pos[0] += len;
    String curveOid = null;
    while (pos[0] < der.length) {
      int tag = der[pos[0]] & 0xff;
      len = derHeader(der, pos);
      if (tag == 0xa0) {
        int[] innerPos = { pos[0] };
        int innerLen = derHeader(der, innerPos);
        curveOid = decodeOid(Arrays.copyOfRange(der, innerPos[0], innerPos[0] + innerLen));
      }
      pos[0] += len;
    }
    if (curveOid == null) throw new ParseException(270, "EC key without curve.");
    AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
    ap.init(new ECGenParameterSpec(curveOid));
    return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(s, ap.getParameterSpec(ECParameterSpec.class)));
  }

  /** An EC public key from an uncompressed point on a named curve. */
  static PublicKey ecPublicKey(String curve, byte[] point) throws Exception {
    AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
    ap.init(new ECGenParameterSpec(curve));
    ECParameterSpec spec = ap.getParameterSpec(ECParameterSpec.class);
    int n = (point.length - 1) / 2;
    ECPoint q = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + n)), new BigInteger(1, Arrays.copyOfRange(point, 1 + n, point.length)));
    return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(q, spec));
  }

  /** The JCA curve name of an SSH curve name ("nistp256" -> "secp256r1"). */
  static String curveName(String sshCurve) {
    switch (sshCurve) {
      case "nistp256": return "secp256r1";
      case "nistp384": return "secp384r1";
      case "nistp521": return "secp521r1";
      default: return sshCurve;
    }
  }

  // ---------------------------------------------------------------- text and DER helpers

  /** True when the text is base64 or PEM (not raw binary). */
  static boolean isEncoded(String text) {
    if (text == null) return false;
    String t = text.trim();
    if (t.startsWith("-----BEGIN")) return true;
    if (t.isEmpty()) return false;
    return t.replaceAll("\\s", "").matches("[A-Za-z0-9+/]+={0,2}") && t.replaceAll("\\s", "").length() % 4 == 0;
  }

  /** Base64 or PEM text to bytes. */
  static byte[] decodeText(String text) {
    return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z0-9 ]+-----", "").trim());
  }

  /** Bytes that are base64/PEM text decoded; other bytes as they are. */
  static byte[] decode(byte[] data) {
    String s = new String(data, StandardCharsets.ISO_8859_1);
    return isEncoded(s) ? decodeText(s) : data;
  }

  /** Certificate data (DER, PEM or base64) as DER. */
  static byte[] decodeCertificateData(byte[] data) {
    if (data == null || data.length == 0) return new byte[0];
    return (data[0] & 0xff) == 0x30 ? data : decode(data);
  }

  static byte[] readFile(String path) {
    try {
      return Files.readAllBytes(Paths.get(path));
    } catch (Exception e) {
      throw new ParseException(270, "Cannot read \"" + path + "\": " + e.getMessage());
    }
  }

  /** Hex digest (colon separated) of data. */
  static String fingerprint(String algorithm, byte[] data) {
    return hex(digest(algorithm, data), ":");
  }

  /** Hex digest of data. */
  static String hash(String algorithm, byte[] data) {
    return hex(digest(algorithm, data), "");
  }

  private static byte[] digest(String algorithm, byte[] data) {
    return CryptoUtil.digest(algorithm, data == null ? new byte[0] : data);
  }

  private static String hex(byte[] b, String separator) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++) {
      if (i > 0) sb.append(separator);
      sb.append(String.format("%02x", b[i] & 0xff));
    }
    return sb.toString();
  }

  /** A distinguished name with the spaces around ',' and '=' removed. */
  static String normalizeName(String name) {
    if (name == null) return "";
    return name.trim().replaceAll("\\s*([,=+;])\\s*", "$1");
  }

  static boolean namesEqual(String a, String b) {
    try {
      return new javax.security.auth.x500.X500Principal(a).equals(new javax.security.auth.x500.X500Principal(b));
    } catch (Exception e) {
      return normalizeName(a).equalsIgnoreCase(normalizeName(b));
    }
  }

  /** Reads the tag and length at pos[0]; leaves pos[0] at the content and returns its length. */
  static int derHeader(byte[] der, int[] pos) {
    pos[0]++;
    int len = der[pos[0]++] & 0xff;
    if (len > 0x80) {
      int n = len & 0x7f;
      len = 0;
      for (int i = 0; i < n; i++) len = (len << 8) | (der[pos[0]++] & 0xff);
    }
    return len;
  }

  /** The index-th child element (whole encoding) of a constructed DER element. */
  private static byte[] derChild(byte[] der, int index) {
    int[] pos = { 0 };
    derHeader(der, pos);
    for (int i = 0;; i++) {
      int start = pos[0];
      int len = derHeader(der, pos);
      if (i == index) return Arrays.copyOfRange(der, start, pos[0] + len);
      pos[0] += len;
    }
  }

  /** The content of a DER OCTET STRING; other data as it is. */
  static byte[] octetStringContent(byte[] der) {
    if (der == null || der.length < 2 || der[0] != 0x04) return der;
    int[] pos = { 0 };
    int len = derHeader(der, pos);
    if (pos[0] + len != der.length) return der;
    return Arrays.copyOfRange(der, pos[0], pos[0] + len);
  }

  /** The algorithm OID of a DER SubjectPublicKeyInfo. */
  static String spkiAlgorithmOid(byte[] spki) {
    int[] pos = { 0 };
    derHeader(spki, pos);
    derHeader(spki, pos);
    int len = derHeader(spki, pos);
    return decodeOid(Arrays.copyOfRange(spki, pos[0], pos[0] + len));
  }

  static String decodeOid(byte[] b) {
    StringBuilder sb = new StringBuilder();
    long v = 0;
    for (int i = 0; i < b.length; i++) {
      v = (v << 7) | (b[i] & 0x7f);
      if ((b[i] & 0x80) == 0) {
        if (sb.length() == 0) sb.append(v < 80 ? v / 40 : 2).append('.').append(v < 80 ? v % 40 : v - 80);
        else sb.append('.').append(v);
        v = 0;
      }
    }
    return sb.toString();
  }

  // ---------------------------------------------------------------- extensions

  /** The ExtendedKeyUsage extension value (a SEQUENCE of OIDs) for comma separated OIDs. */
  static byte[] encodeExtendedKeyUsage(String oids) {
    DerOutput out = new DerOutput();
    for (String oid : oids.split("[,;\\s]+")) if (!oid.isEmpty()) out.writeOid(oid.trim());
    out.finish();
    return out.getEncoded();
  }

  private static final int[] SAN_TAGS = { 0x81, 0x82, 0x86, 0x87 };
  private static final String[] SAN_PREFIXES = { "email", "dns", "uri", "ip" };

  /** GeneralNames for "type:value" items (email, dns, uri, ip), comma separated. */
  static DerOutput parseSubjectAltNames(String names) {
    DerOutput out = new DerOutput();
    for (String item : names.split(",")) {
      item = item.trim();
      if (item.isEmpty()) continue;
      int colon = item.indexOf(':');
      String type = colon < 0 ? "dns" : item.substring(0, colon).trim().toLowerCase(Locale.ROOT);
      String value = colon < 0 ? item : item.substring(colon + 1).trim();
      int idx = Arrays.asList(SAN_PREFIXES).indexOf(type.equals("rfc822") ? "email" : type);
      if (idx < 0) throw new ParseException(270, "Unsupported subject alternative name type: " + type);
      byte[] content;
      if (SAN_TAGS[idx] == 0x87) {
        try {
          content = java.net.InetAddress.getByName(value).getAddress();
        } catch (Exception e) {
          throw new ParseException(270, "Invalid IP address: " + value);
        }
      } else content = value.getBytes(StandardCharsets.US_ASCII);
      out.writeElement(content, SAN_TAGS[idx]);
    }
    out.finish();
    return out;
  }

  /** The "type:value" text of a SubjectAltName extension value. */
  static String decodeSubjectAltNames(byte[] value) {
    StringBuilder sb = new StringBuilder();
    int[] pos = { 0 };
    int end = derHeader(value, pos) + pos[0];
    while (pos[0] < end) {
      int tag = value[pos[0]] & 0xff;
      int len = derHeader(value, pos);
      byte[] content = Arrays.copyOfRange(value, pos[0], pos[0] + len);
      pos[0] += len;
      for (int i = 0; i < SAN_TAGS.length; i++) {
        if (SAN_TAGS[i] != tag) continue;
        String v;
        try {
          v = tag == 0x87 ? java.net.InetAddress.getByAddress(content).getHostAddress() : new String(content, StandardCharsets.US_ASCII);
        } catch (Exception e) {
          v = hex(content, "");
        }
        sb.append(sb.length() > 0 ? "," : "").append(SAN_PREFIXES[i]).append(':').append(v);
      }
    }
    return sb.toString();
  }

  // ---------------------------------------------------------------- stores and chains

  /** The key store for a store type (2/3 PKCS12, 4/5 JKS), from the provider when one is named. */
  static KeyStore getKeyStore(int storeType, String provider) throws Exception {
    String type = storeType == 4 || storeType == 5 ? "JKS" : "PKCS12";
    return provider == null || provider.isEmpty() ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
  }

  /** An X.509 certificate from DER, PEM or base64 data. */
  static X509Certificate parseCertificate(byte[] data) {
    try {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(decodeCertificateData(data)));
    } catch (Exception e) {
      throw new ParseException(270, "Invalid certificate: " + e.getMessage());
    }
  }

  /** A PkiPath (SEQUENCE OF Certificate, root first) as PKCS#7 with the leaf first. */
  static byte[] toPkcs7(byte[] pkiPath) {
    try {
      CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(new ByteArrayInputStream(pkiPath), "PkiPath");
      return path.getEncoded("PKCS7");
    } catch (Exception e) {
      throw new ParseException(270, "Invalid PkiPath: " + e.getMessage());
    }
  }

  /** The base64 certificates of an x5c JSON array or of PEM text. */
  static Vector<String> parseChain(String text) {
    Vector<String> out = new Vector<String>();
    if (text == null) return out;
    Matcher m = text.contains("-----BEGIN")
        ? Pattern.compile("-----BEGIN CERTIFICATE-----(.*?)-----END CERTIFICATE-----", Pattern.DOTALL).matcher(text)
        : Pattern.compile("\"([A-Za-z0-9+/=\\\\s]{16,})\"").matcher(text);
    while (m.find()) out.add(m.group(1).replaceAll("\\s|\\\\n|\\\\r", ""));
    return out;
  }

  /** Adds first (when it is a certificate) and then each chain certificate that differs from it. */
  static void collectCertificates(Certificate2 first, Vector<String> chain, Vector out) {
    byte[] firstDer = first != null && first.getX509() != null ? first.getEncoded() : null;
    if (firstDer != null) out.add(first);
    for (String b64 : chain) {
      Certificate2 c = new Certificate2(7, b64, "", "*");
      if (firstDer == null || !Arrays.equals(firstDer, c.getEncoded())) out.add(c);
    }
  }

  private static final String[] ERROR_TEXTS = { "", "The certificate chain could not be built to a trusted root.",
      "The certificate has expired or is not yet valid.", "The certificate has been revoked.",
      "The certificate signature is invalid.", "The host name does not match the certificate." };

  static String getErrorText(int code) {
    return code >= 0 && code < ERROR_TEXTS.length ? ERROR_TEXTS[code] : "Certificate error " + code + ".";
  }

  static int validateCertificate(Certificate2 cert, String intermediates, String trusted, String unused, int options,
      String[] issuer, String[] error) {
    return validateChain(cert, intermediates, trusted, unused, options, issuer, error, 0);
  }

  /**
   * Validates cert with the intermediate certificates (PEM text) against the JDK's trusted roots,
   * or against the trusted certificates given (PEM text) when there are any; flags other than 0
   * turn revocation checking on. Returns 0 when trusted, else an error code whose text is in error[0].
   */
  static int validateChain(Certificate2 cert, String intermediates, String trusted, String unused, int options,
      String[] issuer, String[] error, int flags) {
    X509Certificate leaf = cert.getX509();
    if (issuer != null && issuer.length > 0) issuer[0] = cert.getIssuer();
    if (leaf == null) return fail(error, 4);
    try {
      leaf.checkValidity();
    } catch (Exception e) {
      return fail(error, 2);
    }
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      List<Certificate> path = new ArrayList<Certificate>();
      path.add(leaf);
      for (String b64 : parseChain(intermediates)) path.add(cf.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64))));
      Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
      if (trusted != null && !trusted.trim().isEmpty()) {
        for (String b64 : parseChain(trusted))
          anchors.add(new TrustAnchor((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64))), null));
      } else {
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (javax.net.ssl.TrustManager tm : tmf.getTrustManagers()) {
          if (tm instanceof javax.net.ssl.X509TrustManager)
            for (X509Certificate a : ((javax.net.ssl.X509TrustManager) tm).getAcceptedIssuers()) anchors.add(new TrustAnchor(a, null));
        }
      }
      // a chain that already ends in a trusted root is validated without it
      while (path.size() > 1) {
        X509Certificate last = (X509Certificate) path.get(path.size() - 1);
        boolean isAnchor = false;
        for (TrustAnchor a : anchors) isAnchor |= a.getTrustedCert().equals(last);
        if (!isAnchor) break;
        path.remove(path.size() - 1);
      }
      for (TrustAnchor a : anchors) {
        if (a.getTrustedCert().equals(leaf)) return 0;
      }
      PKIXParameters params = new PKIXParameters(anchors);
      params.setRevocationEnabled(flags != 0);
      CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(path), params);
      return 0;
    } catch (java.security.cert.CertPathValidatorException e) {
      if (e.getReason() == java.security.cert.CertPathValidatorException.BasicReason.REVOKED) return fail(error, 3);
      if (e.getReason() == java.security.cert.CertPathValidatorException.BasicReason.INVALID_SIGNATURE) return fail(error, 4);
      if (e.getReason() == java.security.cert.CertPathValidatorException.BasicReason.EXPIRED) return fail(error, 2);
      return fail(error, 1);
    } catch (Exception e) {
      return fail(error, 1);
    }
  }

  private static int fail(String[] error, int code) {
    if (error != null && error.length > 0) error[0] = getErrorText(code);
    return code;
  }

  /** 0 when host matches a DNS or IP subject alternative name (or, with none, the CN); else 5. */
  static int checkHostName(String host, Certificate2 cert, String[] error) {
    X509Certificate x = cert.getX509();
    if (x == null || host == null) return fail(error, 5);
    List<String> names = new ArrayList<String>();
    try {
      Collection<List<?>> sans = x.getSubjectAlternativeNames();
      if (sans != null) for (List<?> n : sans) if ((Integer) n.get(0) == 2 || (Integer) n.get(0) == 7) names.add(String.valueOf(n.get(1)));
    } catch (Exception e) {
      // no usable names
    }
    if (names.isEmpty()) {
      Matcher m = Pattern.compile("(?i)(?:^|,)\\s*CN=([^,]+)").matcher(x.getSubjectX500Principal().getName());
      if (m.find()) names.add(m.group(1).trim());
    }
    String h = host.toLowerCase(Locale.ROOT);
    for (String n : names) {
      String p = n.toLowerCase(Locale.ROOT);
      if (p.equals(h)) return 0;
      if (p.startsWith("*.") && h.endsWith(p.substring(1)) && h.indexOf('.') == h.length() - p.length() + 1) return 0;
    }
    if (error != null && error.length > 0) error[0] = "The certificate name does not match the host \"" + host + "\".";
    return 5;
  }

  /** EC point multiplication, used to get the public point of a private key. */
  private static final class EcMath {
    static ECPoint multiply(ECParameterSpec spec, BigInteger k) {
      java.security.spec.ECFieldFp field = (java.security.spec.ECFieldFp) spec.getCurve().getField();
      BigInteger p = field.getP(), a = spec.getCurve().getA();
      ECPoint r = ECPoint.POINT_INFINITY, g = spec.getGenerator();
      for (int i = k.bitLength() - 1; i >= 0; i--) {
        r = add(r, r, p, a);
        if (k.testBit(i)) r = add(r, g, p, a);
      }
      return r;
    }

    private static ECPoint add(ECPoint s, ECPoint t, BigInteger p, BigInteger a) {
      if (s.equals(ECPoint.POINT_INFINITY)) return t;
      if (t.equals(ECPoint.POINT_INFINITY)) return s;
      BigInteger l;
      if (s.getAffineX().equals(t.getAffineX())) {
        if (!s.getAffineY().equals(t.getAffineY()) || s.getAffineY().signum() == 0) return ECPoint.POINT_INFINITY;
        l = s.getAffineX().pow(2).multiply(BigInteger.valueOf(3)).add(a).multiply(s.getAffineY().shiftLeft(1).modInverse(p)).mod(p);
      } else {
        l = t.getAffineY().subtract(s.getAffineY()).multiply(t.getAffineX().subtract(s.getAffineX()).modInverse(p)).mod(p);
      }
      BigInteger x = l.pow(2).subtract(s.getAffineX()).subtract(t.getAffineX()).mod(p);
      BigInteger y = l.multiply(s.getAffineX().subtract(x)).subtract(s.getAffineY()).mod(p);
      return new ECPoint(x, y);
    }
  }
}
