package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A certificate (or a bare key) loaded from a certificate store: an X.509 certificate with its
 * public key and, where the store holds it, its private key and chain. Store types:
 * 2/3 PFX file/blob, 4/5 JKS file/blob, 6/7 PEM file/blob, 8/9 public key file/blob,
 * 10 SSH public key blob, 11/12 PKCS#7 file/blob, 13 SSH public key file, 16/17 XML key file/blob,
 * 99 any of these. The subject selects the certificate ("*" or "" the first one; otherwise a
 * distinguished name, or a part of it such as "CN=name").
 */
class Certificate2 {
  static final int KEY_NONE = 0, KEY_RSA = 1, KEY_DSA = 2, KEY_EC = 3, KEY_EDDSA = 4;

  private X509Certificate certificate;
  private Certificate[] chain = new Certificate[0];
  private PublicKey publicKey;
  private PrivateKey privateKey;
  private byte[] sshKeyBlob;
  private String friendlyName = "";
  private boolean editFlag;
  private boolean generated;
  private String usage;
  private int usageFlags = -1;
  private String extendedKeyUsage;
  private String subjectAltNames;
  private final Map<String, byte[]> extensions = new LinkedHashMap<String, byte[]>();
  private final Hashtable<String, Object> parameters = new Hashtable<String, Object>();

  private Certificate2() {
  }

  /** A certificate from its DER, PEM or base64 encoding. */
  Certificate2(byte[] encoded) {
    this(99, encoded, "", "*");
  }

  Certificate2(String encoded) {
    this(99, encoded == null ? new byte[0] : encoded.getBytes(StandardCharsets.ISO_8859_1), "", "*");
  }

  Certificate2(int storeType, String store, String password, String subject) {
    this(storeType, store, password, subject, password);
  }

  /** keyPassword opens the private key where it differs from the store password. */
  Certificate2(int storeType, String store, String password, String subject, String keyPassword) {
    try {
      byte[] data;
      if (isFileType(storeType)) data = Files.readAllBytes(Paths.get(store));
      else data = store == null ? new byte[0] : store.getBytes(StandardCharsets.ISO_8859_1);
      load(blobType(storeType), data, password, subject, keyPassword == null || keyPassword.isEmpty() ? password : keyPassword);
    } catch (ParseException e) {
      throw e;
    } catch (Exception e) {
      throw new ParseException(270, "Cannot load certificate: " + e.getMessage());
    }
  }

  Certificate2(int storeType, byte[] store, String password, String subject) {
    try {
      load(blobType(storeType), store == null ? new byte[0] : store, password, subject, password);
    } catch (ParseException e) {
      throw e;
    } catch (Exception e) {
      throw new ParseException(270, "Cannot load certificate: " + e.getMessage());
    }
  }

  private static boolean isFileType(int t) {
    return t == 2 || t == 4 || t == 6 || t == 8 || t == 11 || t == 13 || t == 16;
  }

  private static int blobType(int t) {
    return isFileType(t) ? t + 1 : t;
  }

  private void load(int type, byte[] data, String password, String subject, String keyPassword) throws Exception {
    char[] pw = password == null ? new char[0] : password.toCharArray();
    char[] kpw = keyPassword == null ? pw : keyPassword.toCharArray();
    switch (type) {
      case 3: loadKeyStore("PKCS12", data, pw, kpw, subject); return;
      case 5: loadKeyStore("JKS", data, pw, kpw, subject); return;
      case 10: loadSshBlob(data); return;
      case 12: selectFrom(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(derOrPem(data))), subject); return;
      case 14: loadSshText(new String(data, StandardCharsets.ISO_8859_1)); return;
      case 17: loadXmlKey(new String(data, StandardCharsets.UTF_8)); return;
      case 7: case 9: case 99: default:
        break;
    }
    String text = new String(data, StandardCharsets.ISO_8859_1).trim();
    if (text.startsWith("ssh-") || text.startsWith("ecdsa-")) { loadSshText(text); return; }
    if (text.startsWith("<")) { loadXmlKey(text); return; }
    if (text.contains("-----BEGIN")) { loadPem(text, subject); return; }
    byte[] der = derOrPem(data);
    if (type == 99 && der.length > 0 && der[0] == 0x30) {
      try {
        loadKeyStore("PKCS12", der, pw, kpw, subject);
        return;
      } catch (Exception notPfx) {
        // not a PFX: a certificate or key in DER
      }
    }
    loadDer(der, subject);
  }

  private void loadDer(byte[] der, String subject) throws Exception {
    try {
      Collection<? extends Certificate> cs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(der));
      if (!cs.isEmpty()) {
        selectFrom(cs, subject);
        return;
      }
    } catch (Exception notCert) {
      // a key
    }
    PublicKey pk = publicKeyFromSpki(der);
    if (pk != null) {
      this.publicKey = pk;
      return;
    }
    this.privateKey = privateKeyFromPkcs8(der);
    this.publicKey = CertUtil.publicKeyOf(this.privateKey);
  }

  private void loadPem(String text, String subject) throws Exception {
    Matcher m = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL).matcher(text);
    List<Certificate> certs = new ArrayList<Certificate>();
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    while (m.find()) {
      String label = m.group(1);
      String body = m.group(2).replaceAll("(?m)^[A-Za-z-]+:.*$", "");
      byte[] der = Base64.getMimeDecoder().decode(body.trim());
      if (label.endsWith("CERTIFICATE")) {
        certs.addAll(cf.generateCertificates(new ByteArrayInputStream(der)));
      } else if (label.equals("PKCS7")) {
        certs.addAll(cf.generateCertificates(new ByteArrayInputStream(der)));
      } else if (label.equals("PUBLIC KEY")) {
        this.publicKey = publicKeyFromSpki(der);
      } else if (label.equals("RSA PUBLIC KEY")) {
        BigInteger[] v = derIntegers(der);
        this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(v[0], v[1]));
      } else if (label.equals("PRIVATE KEY")) {
        this.privateKey = privateKeyFromPkcs8(der);
      } else if (label.equals("RSA PRIVATE KEY")) {
        BigInteger[] v = derIntegers(der);
        this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]));
      } else if (label.equals("EC PRIVATE KEY")) {
        this.privateKey = CertUtil.ecPrivateKeyFromSec1(der);
      } else if (label.equals("ENCRYPTED PRIVATE KEY")) {
        throw new ParseException(270, "Encrypted PEM private keys are not supported.");
      }
    }
    if (!certs.isEmpty()) {
      PrivateKey pk = this.privateKey;
      selectFrom(certs, subject);
      if (pk != null) this.privateKey = pk;
    } else if (this.publicKey == null && this.privateKey != null) {
      this.publicKey = CertUtil.publicKeyOf(this.privateKey);
    }
    if (this.certificate == null && this.publicKey == null && this.privateKey == null)
      throw new ParseException(270, "No certificate or key found in the PEM data.");
  }

  private void selectFrom(Collection<? extends Certificate> certs, String subject) {
    X509Certificate chosen = null;
    for (Certificate c : certs) {
      X509Certificate x = (X509Certificate) c;
      if (chosen == null && subjectMatches(x, subject)) chosen = x;
    }
    if (chosen == null) throw new ParseException(271, "No certificate matches the subject \"" + subject + "\".");
    setCertificate(chosen);
    this.chain = certs.toArray(new Certificate[0]);
  }

  private void loadKeyStore(String type, byte[] data, char[] pw, char[] kpw, String subject) throws Exception {
    KeyStore ks = KeyStore.getInstance(type);
    ks.load(new ByteArrayInputStream(data), pw);
    for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
      String alias = e.nextElement();
      Certificate c = ks.getCertificate(alias);
      if (!(c instanceof X509Certificate)) continue;
      boolean aliasMatch = subject != null && subject.equalsIgnoreCase(alias);
      if (!aliasMatch && !subjectMatches((X509Certificate) c, subject)) continue;
      setCertificate((X509Certificate) c);
      this.friendlyName = alias;
      Certificate[] ch = ks.getCertificateChain(alias);
      this.chain = ch == null ? new Certificate[] { c } : ch;
      if (ks.isKeyEntry(alias)) {
        Key k = ks.getKey(alias, kpw);
        if (k instanceof PrivateKey) this.privateKey = (PrivateKey) k;
      }
      return;
    }
    throw new ParseException(271, "No certificate matches the subject \"" + subject + "\".");
  }

  private static boolean subjectMatches(X509Certificate x, String subject) {
    if (subject == null || subject.isEmpty() || subject.equals("*")) return true;
    String dn = x.getSubjectX500Principal().getName();
    String want = subject.replace(", ", ",").trim();
    if (dn.equalsIgnoreCase(want) || x.getSubjectX500Principal().toString().equalsIgnoreCase(subject)) return true;
    for (String part : want.split(",")) {
      if (!dn.toLowerCase().contains(part.trim().toLowerCase())) return false;
    }
    return true;
  }

  private void setCertificate(X509Certificate x) {
    this.certificate = x;
    this.publicKey = x.getPublicKey();
  }

  // ---------------------------------------------------------------- SSH and XML keys

  private void loadSshText(String text) throws Exception {
    String[] parts = text.trim().split("\\s+");
    loadSshBlob(Base64.getDecoder().decode(parts.length > 1 ? parts[1] : parts[0]));
    if (parts.length > 2) this.friendlyName = parts[2];
  }

  private void loadSshBlob(byte[] blob) throws Exception {
    this.sshKeyBlob = blob;
    int[] pos = { 0 };
    String type = new String(sshField(blob, pos), StandardCharsets.US_ASCII);
    if (type.equals("ssh-rsa") || type.startsWith("rsa-sha2")) {
      BigInteger e = new BigInteger(sshField(blob, pos)), n = new BigInteger(sshField(blob, pos));
      this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
    } else if (type.equals("ssh-dss")) {
      BigInteger p = new BigInteger(sshField(blob, pos)), q = new BigInteger(sshField(blob, pos));
      BigInteger g = new BigInteger(sshField(blob, pos)), y = new BigInteger(sshField(blob, pos));
      this.publicKey = KeyFactory.getInstance("DSA").generatePublic(new java.security.spec.DSAPublicKeySpec(y, p, q, g));
    } else if (type.startsWith("ecdsa-sha2-")) {
      String curve = new String(sshField(blob, pos), StandardCharsets.US_ASCII);
      byte[] q = sshField(blob, pos);
      this.publicKey = CertUtil.ecPublicKey(CertUtil.curveName(curve), q);
    } else if (type.equals("ssh-ed25519") || type.equals("ssh-ed448")) {
      byte[] k = sshField(blob, pos);
      byte[] prefix = type.equals("ssh-ed25519") ? new byte[] { 0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00 }
          : new byte[] { 0x30, 0x43, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x71, 0x03, 0x3a, 0x00 };
      byte[] spki = Arrays.copyOf(prefix, prefix.length + k.length);
      System.arraycopy(k, 0, spki, prefix.length, k.length);
      this.publicKey = KeyFactory.getInstance(type.equals("ssh-ed25519") ? "Ed25519" : "Ed448").generatePublic(new X509EncodedKeySpec(spki));
    } else {
      throw new ParseException(270, "Unsupported SSH key type: " + type);
    }
  }

  private static byte[] sshField(byte[] b, int[] pos) {
    int n = ((b[pos[0]] & 0xff) << 24) | ((b[pos[0] + 1] & 0xff) << 16) | ((b[pos[0] + 2] & 0xff) << 8) | (b[pos[0] + 3] & 0xff);
    byte[] out = Arrays.copyOfRange(b, pos[0] + 4, pos[0] + 4 + n);
    pos[0] += 4 + n;
    return out;
  }

  /** An RSA key in the XML form &lt;RSAKeyValue&gt;&lt;Modulus&gt;...&lt;/Modulus&gt;... */
  private void loadXmlKey(String xml) throws Exception {
    BigInteger n = xmlValue(xml, "Modulus"), e = xmlValue(xml, "Exponent"), d = xmlValue(xml, "D");
    if (n == null || e == null) throw new ParseException(270, "Invalid XML key.");
    KeyFactory kf = KeyFactory.getInstance("RSA");
    this.publicKey = kf.generatePublic(new RSAPublicKeySpec(n, e));
    if (d != null) {
      this.privateKey = kf.generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, xmlValue(xml, "P"), xmlValue(xml, "Q"),
          xmlValue(xml, "DP"), xmlValue(xml, "DQ"), xmlValue(xml, "InverseQ")));
    }
  }

  private static BigInteger xmlValue(String xml, String tag) {
    Matcher m = Pattern.compile("<" + tag + ">\\s*([^<]*)</" + tag + ">").matcher(xml);
    return m.find() ? new BigInteger(1, Base64.getMimeDecoder().decode(m.group(1).trim())) : null;
  }

  // ---------------------------------------------------------------- accessors

  X509Certificate getX509() {
    return this.certificate;
  }

  /** The DER certificate, or for a bare key its SubjectPublicKeyInfo. */
  byte[] getEncoded() {
    try {
      if (this.certificate != null) return this.certificate.getEncoded();
    } catch (Exception e) {
      throw new ParseException(270, e.getMessage());
    }
    return this.publicKey == null ? new byte[0] : this.publicKey.getEncoded();
  }

  /** The certificate in base64, "" when this is a bare key. */
  String getCertificateData() {
    return this.certificate == null ? "" : Base64.getEncoder().encodeToString(getEncoded());
  }

  String getSubject() {
    return this.certificate == null ? "" : this.certificate.getSubjectX500Principal().toString();
  }

  String getIssuer() {
    return this.certificate == null ? "" : this.certificate.getIssuerX500Principal().toString();
  }

  /** The serial number in hex. */
  String getSerialNumber() {
    return getSerialNumberHex();
  }

  String getSerialNumberHex() {
    return this.certificate == null ? "" : hex(this.certificate.getSerialNumber().toByteArray(), "");
  }

  /** SHA-1 of the certificate in hex. */
  String getThumbprint() {
    return hex(digest("SHA-1", getEncoded()), "");
  }

  String getSha256Thumbprint() {
    return hex(digest("SHA-256", getEncoded()), "");
  }

  /**
   * Fingerprint of the key (SSH) or certificate: "" or "MD5" MD5, else the named digest; hex bytes
   * separated by colons.
   */
  String getFingerprint(String algorithm) {
    String a = algorithm == null || algorithm.isEmpty() ? "MD5" : algorithm.toUpperCase().replace("-", "");
    if (a.startsWith("SHA") && !a.startsWith("SHA-")) a = a.equals("SHA1") ? "SHA-1" : "SHA-" + a.substring(3);
    byte[] data = this.sshKeyBlob != null ? this.sshKeyBlob : getEncoded();
    return hex(digest(a, data), ":");
  }

  PublicKey getPublicKey() {
    return this.publicKey;
  }

  PrivateKey getPrivateKey() {
    return this.privateKey;
  }

  byte[] getPublicKeyBytes() {
    return this.publicKey == null ? new byte[0] : this.publicKey.getEncoded();
  }

  boolean hasPrivateKey() {
    return this.privateKey != null;
  }

  /** 1 RSA, 2 DSA, 3 EC, 4 EdDSA, 0 no key. */
  int getKeyType() {
    if (this.publicKey == null) return KEY_NONE;
    String a = this.publicKey.getAlgorithm();
    if (a.equals("RSA") || a.equals("RSASSA-PSS")) return KEY_RSA;
    if (a.equals("DSA")) return KEY_DSA;
    if (a.equals("EC")) return KEY_EC;
    return KEY_EDDSA;
  }

  /** The key size in bits. */
  int getSize() {
    if (this.publicKey instanceof RSAPublicKey) return ((RSAPublicKey) this.publicKey).getModulus().bitLength();
    if (this.publicKey instanceof DSAPublicKey) return ((DSAPublicKey) this.publicKey).getParams().getP().bitLength();
    if (this.publicKey instanceof ECPublicKey) return ((ECPublicKey) this.publicKey).getParams().getCurve().getField().getFieldSize();
    if (this.publicKey != null) return this.publicKey.getAlgorithm().equals("Ed448") ? 456 : 256;
    return 0;
  }

  /** The OID of the public key algorithm. */
  String getAlgorithm() {
    return this.publicKey == null ? "" : CertUtil.spkiAlgorithmOid(this.publicKey.getEncoded());
  }

  /** The JCA name of the key algorithm ("RSA", "EC", "Ed25519" ...). */
  String getKeyAlgorithm() {
    return this.publicKey == null ? "" : this.publicKey.getAlgorithm();
  }

  /** The SSH name of the key format ("ssh-rsa", "ecdsa-sha2-nistp256", "ssh-ed25519" ...). */
  String getKeyFormat() {
    switch (getKeyType()) {
      case KEY_RSA: return "ssh-rsa";
      case KEY_DSA: return "ssh-dss";
      case KEY_EC: return "ecdsa-sha2-nistp" + getSize();
      case KEY_EDDSA: return this.publicKey.getAlgorithm().equals("Ed448") ? "ssh-ed448" : "ssh-ed25519";
      default: return "";
    }
  }

  String getSignatureAlgorithm() {
    return this.certificate == null ? "" : this.certificate.getSigAlgOID();
  }

  String getFriendlyName() {
    return this.friendlyName;
  }

  /** The chain the store holds for this certificate (itself first). */
  Certificate[] getCertificateChain() {
    return this.chain.length == 0 && this.certificate != null ? new Certificate[] { this.certificate } : this.chain;
  }

  Certificate2[] getChain() {
    Certificate[] c = getCertificateChain();
    Certificate2[] out = new Certificate2[c.length];
    for (int i = 0; i < c.length; i++) {
      if (c[i] == this.certificate) {
        out[i] = this;
        continue;
      }
      out[i] = new Certificate2();
      out[i].setCertificate((X509Certificate) c[i]);
    }
    return out;
  }

  /** True while the certificate is within its validity dates. */
  boolean isValid() {
    if (this.certificate == null) return this.publicKey != null;
    try {
      this.certificate.checkValidity();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  boolean isGenerated() {
    return this.generated;
  }

  boolean getEditFlag() {
    return this.editFlag;
  }

  void setEditFlag(boolean editFlag) {
    this.editFlag = editFlag;
  }

  Hashtable<String, Object> getParameters() {
    return this.parameters;
  }

  /** The value (inside the OCTET STRING) of an extension, set ones first; null when absent. */
  byte[] getExtension(String oid) {
    if (this.extensions.containsKey(oid)) return this.extensions.get(oid);
    if (this.certificate == null) return null;
    byte[] v = this.certificate.getExtensionValue(oid);
    return v == null ? null : CertUtil.octetStringContent(v);
  }

  void setExtension(String oid, byte[] value) {
    if (value == null) this.extensions.remove(oid);
    else this.extensions.put(oid, value);
  }

  byte[] getSubjectKeyIdentifier() {
    byte[] v = getExtension("2.5.29.14");
    return v == null ? new byte[0] : CertUtil.octetStringContent(v);
  }

  /** The extended key usage OIDs, comma separated. */
  String getExtendedKeyUsage() {
    if (this.extendedKeyUsage != null) return this.extendedKeyUsage;
    try {
      List<String> l = this.certificate == null ? null : this.certificate.getExtendedKeyUsage();
      return l == null ? "" : String.join(",", l);
    } catch (Exception e) {
      return "";
    }
  }

  void setExtendedKeyUsage(String value) {
    this.extendedKeyUsage = value;
  }

  private static final String[] USAGE_NAMES = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
      "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };
  private static final int[] USAGE_BITS = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01, 0x8000 };

  /** Key usage bits as in the X.509 extension's first octets (0x80 digitalSignature ... 0x8000 decipherOnly). */
  int getUsageFlags() {
    if (this.usageFlags >= 0) return this.usageFlags;
    boolean[] ku = this.certificate == null ? null : this.certificate.getKeyUsage();
    int flags = 0;
    if (ku != null) for (int i = 0; i < ku.length && i < USAGE_BITS.length; i++) if (ku[i]) flags |= USAGE_BITS[i];
    return flags;
  }

  void setUsageFlags(int flags) {
    this.usageFlags = flags;
    this.usage = null;
  }

  /** The key usages by name, comma separated. */
  String getUsage() {
    if (this.usage != null) return this.usage;
    int flags = getUsageFlags();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < USAGE_BITS.length; i++) {
      if ((flags & USAGE_BITS[i]) != 0) sb.append(sb.length() > 0 ? "," : "").append(USAGE_NAMES[i]);
    }
    return sb.toString();
  }

  void setUsage(String names) {
    int flags = 0;
    for (String n : names == null ? new String[0] : names.split("[,;\\s]+")) {
      for (int i = 0; i < USAGE_NAMES.length; i++) if (USAGE_NAMES[i].equalsIgnoreCase(n.trim())) flags |= USAGE_BITS[i];
    }
    this.usageFlags = flags;
    this.usage = names;
  }

  /** Subject alternative names as "type:value" items, comma separated (DNS, email, URI, IP). */
  String getSubjectAltNames() {
    if (this.subjectAltNames != null) return this.subjectAltNames;
    try {
      Collection<List<?>> names = this.certificate == null ? null : this.certificate.getSubjectAlternativeNames();
      if (names == null) return "";
      StringBuilder sb = new StringBuilder();
      for (List<?> n : names) {
        int t = (Integer) n.get(0);
        String prefix = t == 1 ? "email:" : t == 2 ? "dns:" : t == 6 ? "uri:" : t == 7 ? "ip:" : t == 4 ? "dirname:" : "";
        if (prefix.isEmpty()) continue;
        sb.append(sb.length() > 0 ? "," : "").append(prefix).append(n.get(1));
      }
      return sb.toString();
    } catch (Exception e) {
      return "";
    }
  }

  void setSubjectAltNames(String names) {
    this.subjectAltNames = names;
  }

  // ---------------------------------------------------------------- helpers

  private static byte[] digest(String algorithm, byte[] data) {
    try {
      return MessageDigest.getInstance(algorithm).digest(data);
    } catch (Exception e) {
      throw new ParseException(270, e.getMessage());
    }
  }

  private static String hex(byte[] b, String separator) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++) {
      if (i > 0) sb.append(separator);
      sb.append(String.format("%02X", b[i] & 0xff));
    }
    return sb.toString();
  }

  /** PEM or base64 text to DER; DER is returned as is. */
  private static byte[] derOrPem(byte[] data) {
    if (data.length > 0 && (data[0] & 0xff) == 0x30) return data;
    String s = new String(data, StandardCharsets.ISO_8859_1).replaceAll("-----[A-Z0-9 ]+-----", "").trim();
    try {
      return Base64.getMimeDecoder().decode(s);
    } catch (IllegalArgumentException e) {
      return data;
    }
  }

  private static PublicKey publicKeyFromSpki(byte[] der) {
    for (String a : new String[] { "RSA", "EC", "DSA", "Ed25519", "Ed448", "X25519", "X448" }) {
      try {
        return KeyFactory.getInstance(a).generatePublic(new X509EncodedKeySpec(der));
      } catch (Exception e) {
        // try the next algorithm
      }
    }
    return null;
  }

  private static PrivateKey privateKeyFromPkcs8(byte[] der) throws Exception {
    for (String a : new String[] { "RSA", "EC", "DSA", "Ed25519", "Ed448", "X25519", "X448" }) {
      try {
        return KeyFactory.getInstance(a).generatePrivate(new PKCS8EncodedKeySpec(der));
      } catch (Exception e) {
        // try the next algorithm
      }
    }
    throw new ParseException(270, "Unsupported key data.");
  }

  /** The INTEGERs of a DER SEQUENCE of INTEGERs (PKCS#1 keys). */
  static BigInteger[] derIntegers(byte[] der) {
    List<BigInteger> out = new ArrayList<BigInteger>();
    int[] pos = { 0 };
    CertUtil.derHeader(der, pos);
    while (pos[0] < der.length) {
      int len = CertUtil.derHeader(der, pos);
      out.add(new BigInteger(Arrays.copyOfRange(der, pos[0], pos[0] + len)));
      pos[0] += len;
    }
    return out.toArray(new BigInteger[0]);
  }
}
