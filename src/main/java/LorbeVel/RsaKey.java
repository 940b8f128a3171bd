package LorbeVel;

/**
 * Holds the RSA key parameters as big-endian byte fields; each field is empty until it is set,
 * imported or loaded from a packet.
 */
public class RsaKey extends AddressBase
{
  private ByteBuffer3 modulus = new ByteBuffer3();
  private ByteBuffer3 publicExponent = new ByteBuffer3();
  private ByteBuffer3 primeP = new ByteBuffer3();
  private ByteBuffer3 primeQ = new ByteBuffer3();
  private ByteBuffer3 exponentP = new ByteBuffer3();
  private ByteBuffer3 exponentQ = new ByteBuffer3();
  private ByteBuffer3 crtCoefficient = new ByteBuffer3();
  private ByteBuffer3 privateExponent = new ByteBuffer3();
  private ByteBuffer3 spareA = new ByteBuffer3();
  private ByteBuffer3 spareB = new ByteBuffer3();
  private int keySize;

  public RsaKey() {
    reset();
    this.keySize = 0;
  }

  public byte[] getModulus() {
    return getBytes(this.modulus);
  }

  public void setModulus(byte[] d) {
    // A null or empty array clears the field instead of storing zero bytes, so getters then return
    // whatever an empty buffer yields.
    setField(this.modulus, d, 0, d == null ? 0 : d.length);
  }

  public byte[] getPublicExponent() {
    return getBytes(this.publicExponent);
  }

  public void setPublicExponent(byte[] d) {
    setField(this.publicExponent, d, 0, d == null ? 0 : d.length);
  }

  public byte[] getPrimeQ() {
    return getBytes(this.primeQ);
  }

  public void setPrimeQ(byte[] d) {
    setField(this.primeQ, d, 0, d == null ? 0 : d.length);
  }

  public byte[] getPrimeP() {
    return getBytes(this.primeP);
  }

  public void setPrimeP(byte[] d) {
    setField(this.primeP, d, 0, d == null ? 0 : d.length);
  }

  public byte[] getExponentP() {
    return getBytes(this.exponentP);
  }

  public void setExponentP(byte[] d) {
    setField(this.exponentP, d, 0, d == null ? 0 : d.length);
  }

  public byte[] getExponentQ() {
    return getBytes(this.exponentQ);
  }

  public void setExponentQ(byte[] d) {
    setField(this.exponentQ, d, 0, d == null ? 0 : d.length);
  }

  public byte[] getCrtCoefficient() {
    return getBytes(this.crtCoefficient);
  }

  public void setCrtCoefficient(byte[] d) {
    setField(this.crtCoefficient, d, 0, d == null ? 0 : d.length);
  }

  public byte[] getPrivateExponent() {
    return getBytes(this.privateExponent);
  }

  public void setPrivateExponent(byte[] d) {
    setField(this.privateExponent, d, 0, d == null ? 0 : d.length);
  }

  public int getKeySize() {
    return this.keySize;
  }

  public void setKeySize(int size) {
    this.keySize = size;
  }

  /**
   * A null or empty string leaves the key unchanged. Any other input must look like a private key,
   * otherwise ParseException 122 is thrown before decoding starts.
   */
  public void importKey(String k) {
    if ((k == null) || (k.length() <= 0)) {
      return;
    }
    checkKeyFormat(k, true);
    // Base64 input goes through certificate decoding, while other text such as PEM or XML goes
    // through the key parser.
    if (Base64Decoder.isBase64(k))
      importKey(k, true);
    else
      parseKey(k, true);
  }

  /**
   * When privateData is false, only the modulus and public exponent are copied, and the private
   * fields keep their previous values.
   */
  public void loadFrom(RsaKeyPacket p, boolean privateData) {
    setModulus(p.modulus);
    setPublicExponent(p.publicExponent);
    if (privateData) {
      setPrivateExponent(p.privateExponent);
      setPrimeP(p.primeP);
      setPrimeQ(p.primeQ);
      setExponentP(p.exponentP);
      setExponentQ(p.exponentQ);
      setCrtCoefficient(p.crtCoefficient);
    }
  }

  /**
   * Loads all of p into this key, private parts included.
   */
  public void loadFrom(RsaKeyPacket p) {
    loadFrom(p, true);
  }

  public void exportTo(RsaKeyPacket p, boolean privateData) {
    // Empty fields are skipped, so p keeps any value it already had for them instead of being
    // overwritten with an empty array.
    if (this.modulus.length() > 0) {
      p.modulus = getModulus();
    }
    if (this.publicExponent.length() > 0) {
      p.publicExponent = getPublicExponent();
    }
    if (privateData) {
      if (this.privateExponent.length() > 0) {
        p.privateExponent = getPrivateExponent();
      }
      if (this.primeP.length() > 0) {
        p.primeP = getPrimeP();
      }
      if (this.primeQ.length() > 0) {
        p.primeQ = getPrimeQ();
      }
      if (this.exponentP.length() > 0) {
        p.exponentP = getExponentP();
      }
      if (this.exponentQ.length() > 0) {
        p.exponentQ = getExponentQ();
      }
      if (this.crtCoefficient.length() > 0) {
        p.crtCoefficient = getCrtCoefficient();
      }
    }
        CryptoFactory.normalize(p);
  }

  public void reset() {
    this.modulus.clear();
    this.publicExponent.clear();
    this.primeP.clear();
    this.primeQ.clear();
    this.exponentP.clear();
    this.exponentQ.clear();
    this.crtCoefficient.clear();
    this.privateExponent.clear();
    // spareA and spareB are only ever cleared here and take no part in isEmpty.
    this.spareA.clear();
    this.spareB.clear();
  }




  public boolean isEmpty()
  {
    if ((this.publicExponent.length() <= 0) && (this.modulus.length() <= 0) && (this.primeP.length() <= 0) && (this.primeQ.length() <= 0) && (this.exponentP.length() <= 0) && (this.exponentQ.length() <= 0) && (this.crtCoefficient.length() <= 0) && (this.privateExponent.length() <= 0)) {
      return true;
    }
    return false;
  }

  private byte[] getBytes(ByteBuffer3 value) {
    return value.toByteArray();
  }

  /**
   * The range check prevents copyRange from reading past the array. With a 10-byte value, offset 4
   * and size 7 (4+7=11>10) throw ParseException 105.
   */
  private void setField(ByteBuffer3 field, byte[] value, int offset, int size) {
    if ((value == null) || (size <= 0)) {
      field.clear();
      return;
    }
    if (offset + size > value.length) {
      throw new ParseException(105, "RSA key parameters incorrect.");
    }

    field.setBytes(ByteUtil.copyRange(value, offset, size));
  }

  private void parseKey(String k, boolean privateData) {
    KeyContainer kc = new KeyContainer();
    CertUtil.parseKey(kc, k);
    // Status 1 is the only result accepted from CertUtil.parseKey.
    if (kc.status != 1) {
      throw new ParseException(122, "The specified key is invalid.");
    }
    loadFrom(kc.rsaKey, privateData);
  }

  public void importKey(String k, boolean privateData) {
    Certificate2 wc = new Certificate2(17, k, "", "*");

    loadFrom((RsaKeyPacket)CertUtil.decode(wc), privateData);
  }

  private void checkKeyFormat(String k, boolean privateData) {
    ByteBuffer3 b = new ByteBuffer3();
    b.setString(k);
    b.trim();

    boolean cond = false;
    if (privateData) {
      cond = (b.startsWith("-----BEGIN RSA PRIVATE")) || (b.startsWith("-----BEGIN PRIVATE"));

      // For an XML key to count as private it must contain a <D> or <d> element after position 0.
      if ((!cond) && (b.startsWith("<RSAKeyValue>")))
        cond = (b.indexOf("<D>") > 0) || (b.indexOf("<d>") > 0);
    }
    else
    {
      cond = (b.startsWith("-----BEGIN RSA")) || (b.startsWith("-----BEGIN PUBLIC")) || (b.startsWith("<RSAKeyValue>"));
    }

    if (!cond)
      throw new ParseException(122, "The specified key is invalid.");
  }

  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    // The clone is shallow, so it shares the ByteBuffer3 field objects with the original and a set
    // on either one changes both.
    return super.clone();
  }
}
