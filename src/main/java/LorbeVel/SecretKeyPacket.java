package LorbeVel;

import java.math.BigInteger;

/**
 * OpenPGP secret key or secret subkey packet. It holds the public key fields of the superclass
 * plus the S2K parameters, the stored secret data and the decrypted key material. RSA keys use d,
 * p, q and u. DSA and ElGamal keys use x. Other algorithms use sk.
 */
public class SecretKeyPacket extends PublicKeyPacket {

	/** S2K usage octet: 0 (unencrypted), 253 (AEAD), 254 (SHA1), 255 (checksum)
	  * or a symmetric algorithm id.
	  *<br><br>
	  */
	private int s2kUsage;

	/** The symmetric algorithm when the S2K usage is not 0.
	  *<br><br>
	  */
	private int symAlgorithm;

	/** The AEAD algorithm, used when the S2K usage is 253.
	  *<br><br>
	  */
	private int aeadAlgorithm;

	/** The S2K specifier, used when the S2K usage is 253, 254 or 255.
	  *<br><br>
	  */
	private S2K s2k;

	/** The secret key data as stored in the packet (encrypted unless the
	  * S2K usage is 0).
	  *<br><br>
	  */
	private TextBuffer3 encryptedData;

	/** RSA secret exponent d.
	  * <br><br>
	  */
	private TextBuffer3 dValues;

	/** RSA u, the inverse of p modulo q.
	  * <br><br>
	  */
	private TextBuffer3 uValues;

	/** X is the DSA/ElGamal secret exponent.
	  *<br><br>
	  */
	private TextBuffer3 xValues;

	/** Secret key material of the other public-key algorithms.
	  *<br><br>
	  */
	private TextBuffer3 skValues;

	/** Length of the public key part of the body.
	  * <br><br>
	  */
	private int secretDataLength;

	/** Pending key material loaded from a string; it is read on unlock.
	  * <br><br>
	  */
	private KeyFileReader keyFileReader;

	/** Extra data, copied along with the packet.
	  */
	private TextBuffer3 extraData;

	/**
	  * Creates a secret key packet with S2K usage 254 and symmetric algorithm 3.
	  */
	public SecretKeyPacket() {
	 super();
	 // Tag 5 is the secret key packet. copyFields also treats tag 7 as a secret packet.
	 setTag(5);
	 // New packets default to S2K usage 254 with a random-free default S2K. Material is only
	 // encrypted when encryptKeyMaterial runs.
	 s2kUsage = 254;
	 symAlgorithm = 3;
	 aeadAlgorithm = 0;
	 s2k = new S2K();
	 encryptedData = new TextBuffer3();;
	 dValues = new TextBuffer3();;
	 uValues = new TextBuffer3();;
	 xValues = new TextBuffer3();;
	 skValues = new TextBuffer3();;
	 secretDataLength = 0;
	 keyFileReader = null;
	 extraData = new TextBuffer3();;
	}

	/** An accessor to get the s2kUsage instance data
	  *<br><br>
	  */
	public int getS2kUsage() {
	 ensureParsed();
	 return s2kUsage;
	}

	/** Sets the S2K usage and marks the packet modified when it changes.
	  *
	  * <br><br>
	  * @param usage
	  *            the usage
	  *<br><br>
	  */
	public void checkVersion(int usage) {
	 // The packet is marked modified only on a real change, so setting the same usage again leaves
	 // the encoded form alone.
	 if (s2kUsage != usage) {
	  s2kUsage = usage;
	  markChanged();
	 }
	}

	/** An accessor to get the symAlgorithm instance data
	  *<br><br>
	  */
	public int getSymAlgorithm() {
	 ensureParsed();
	 return symAlgorithm;
	}

	/** An accessor to get the s2k instance data
	  *<br><br>
	  */
	public S2K getS2k() {
	 ensureParsed();
	 return s2k;
	}

	/** An accessor to get the dValues instance data
	  *<br><br>
	  */
	public byte[] getD() {
	 ensureParsed();
	 return dValues.getBytes();
	}

	/** An accessor to get the length of dValues instance data
	  *<br><br>
	  */
	public int getDLength() {
	 ensureParsed();
	 return dValues.length();
	}

	/** An accessor to set the dValues instance data
	  *<br><br>
	  * @param data
	  *            the data
	  * @param len
	  *            the len
	  *<br><br>
	  */
	public void setD(byte[] data, int len) {
	 dValues.set(data, len);
	 markChanged();
	}

	/** An accessor to get the uValues instance data
	  *<br><br>
	  */
	public byte[] getU() {
	 ensureParsed();
	 return uValues.getBytes();
	}

	/** An accessor to get the length of uValues instance data
	  *<br><br>
	  */
	public int getULength() {
	 ensureParsed();
	 return uValues.length();
	}

	/** An accessor to set the uValues instance data
	  *<br><br>
	  * @param data
	  *            the data
	  * @param len
	  *            the len
	  *<br><br>
	  */
	public void setU(byte[] data, int len) {
	 uValues.set(data, len);
	 markChanged();
	}

	/** An accessor to get the xValues instance data
	  *<br><br>
	  */
	public byte[] getX() {
	 ensureParsed();
	 return xValues.getBytes();
	}

	/** An accessor to get the length of xValues instance data
	  *<br><br>
	  */
	public int getXLength() {
	 ensureParsed();
	 return xValues.length();
	}

	/** An accessor to set the xValues instance data
	  *<br><br>
	  * @param data
	  *            the data
	  * @param len
	  *            the len
	  *<br><br>
	  */
	public void setX(byte[] data, int len) {
	 xValues.set(data, len);
	 markChanged();
	}

	/** An accessor to get the skValues instance data
	  *<br><br>
	  */
	public byte[] getSk() {
	 ensureParsed();
	 return skValues.getBytes();
	}

	/** An accessor to get the length of skValues instance data
	  *<br><br>
	  */
	public int getSkLength() {
	 ensureParsed();
	 return skValues.length();
	}

	/** An accessor to set the skValues instance data
	  *<br><br>
	  * @param data
	  *            the data
	  * @param len
	  *            the len
	  *<br><br>
	  */
	public void setSk(byte[] data, int len) {
	 skValues.set(data, len);
	 markChanged();
	}

	/** Get the length of the public key part of the body.
	  * <br><br>
	  *
	  * @return the length of the public key part of the body.
	  */
	@Override
	public int getBodyLength() {
	 // Encoding first makes encodeBody record secretDataLength from the current public part before
	 // the value is returned.
	 getBodyBytes();
	 ensureParsed();
	 return secretDataLength;
	}

	/** Copy fields from a <code>PublicKeyPacket</code> including all fields of
	  * the superclass, keeping the body length of the source.
	  * <br><br>
	  *
	  * @param source
	  *            the source
	  */
	@Override
	public void copyFromWithVersion(PublicKeyPacket source) {
	 // The length is read from the source before the superclass copy, so the stored value is the
	 // source's own.
	 int len = source.getBodyLength();
	 super.copyFromWithVersion(source);
	 secretDataLength = len;
	}

	/** Check the D/U, X or SK materials, at least one part, is set.
	  * <br><br>
	  *
	  * @return has the D/U, X or SK materials, at least one part, is set.
	  */
	public boolean hasSecretMaterial() {
	 // RSA counts only when both d and u are present. For the other algorithms one non-empty value
	 // is enough.
	 return (getDLength() > 0 && getULength() > 0)
		  || getXLength() > 0
		  || getSkLength() > 0;
	}

	/** Get a key packet from the secret key packet. The caller needs to
	  * use the <code>instanceof</code> keyword to make sure the object is what is desired one.
	  * 
	  * <br><br>
	  * @param passPhrase
	  *            the pass phrase
	  *<br><br>
	  * @return the packet from the secret key packet.
	  */
	public Object getPacket(String passPhrase) {
	 // The public key object is fetched first. The secret values are then written into that same
	 // object and returned.
	 Object pubKey = super.getKeyMaterial();

	 // Unlock runs only when no decrypted material is held yet, so an unlocked packet ignores the
	 // pass phrase.
	 if (!hasSecretMaterial()) {
	  unlock(passPhrase);
	 }

	 checkVersion2(getVersion());

	 switch (getAlgorithm()) {
	 case 1: // RSA
	 case 2: // RSA.encryption
	 case 3: // RSA.signing
	  RsaKeyPacket rsaKey = (RsaKeyPacket)pubKey;
	  rsaKey.privateExponent = getD();
	  rsaKey.primeP = getPrimeP();
	  rsaKey.primeQ = getPrimeQ();
	  return rsaKey;

	 case 16: // ElGamal
	  if (ConfigurableProcessor.fipsMode) {
	   throw new SshException(109, "ElGamal is not a FIPS compliant algorithm.");
	  }

	  ElGamalKeyPacket elGamalKey = (ElGamalKeyPacket)pubKey;
	  elGamalKey.x = getX();
	  return elGamalKey;

	 case 17: // DSA

	  DsaKeyPacket dsaKey = (DsaKeyPacket)pubKey;
	  dsaKey.x = getX();
	  return dsaKey;

	 case 18: {
	  AsnKey asnKey = (AsnKey)pubKey;
	  // A reversed copy is made so the stored sk bytes keep their packet order.
	  if (asnKey.isPacketOrder()) {
	   asnKey.privateKey = getSk();
	  } else if (asnKey.needsReverse()) {
	   asnKey.privateKey = StringUtil.copy(getSk());
	   StringUtil.reverse(asnKey.privateKey);
	  } else {
	   asnKey.seed = getSk();
	  }
	  return asnKey;
	 }

	 case 19: {
	  AsnKey asnKey = (AsnKey)pubKey;
	  asnKey.seed = getSk();
	  return asnKey;
	 }

	 case 22:
	 case 25:
	 case 26:
	 case 27:
	 case 28: {
	  AsnKey asnKey = (AsnKey)pubKey;
	  asnKey.privateKey = getSk();
	  return asnKey;
	 }

	 // Any algorithm id not listed fails with error 109.
	 default:
	  TextBuffer3 buffer = new TextBuffer3();
	  buffer.setText("Unsupport public-key algorithms: ");
	  buffer.append(PgpUtil.publicKeyAlgorithmName(getAlgorithm()));
	  throw new SshException(109, buffer.getText());
	 }
	}

	/** Set key material.
	  * <br><br>
	  *
	  * @param algorithm
	  *            the algorithm
	  * @param key
	  *            the key
	  */
	@Override
	public void setKeyMaterial(int algorithm, Object key) {
	 super.setKeyMaterial(algorithm, key);

	 if (algorithm == 1) { // RSA
	  RsaKeyPacket rsaKey = (RsaKeyPacket)key;
	  TextBuffer3 u = new TextBuffer3();

	  setD(rsaKey.privateExponent, rsaKey.privateExponent.length);
	  setPrimeP(rsaKey.primeP, rsaKey.primeP.length);
	  setPrimeQ(rsaKey.primeQ, rsaKey.primeQ.length);
	  // u is always recomputed as the inverse of p modulo q. Any u on the source key is not used.
	  computeInverse(primeP, primeQ, u);
	  setU(u.getBytes(), u.length());
	 } else if (algorithm == 17) { // DSA

	  DsaKeyPacket dsaKey = (DsaKeyPacket)key;
	  setX(dsaKey.x, dsaKey.x.length);
	 } else if (algorithm == 16) {
	  if (ConfigurableProcessor.fipsMode) {
	   throw new SshException(109, "ElGamal is not a FIPS compliant algorithm.");
	  }

	  ElGamalKeyPacket elGamalKey = (ElGamalKeyPacket)key;
	  setX(elGamalKey.x, elGamalKey.x.length);
	 } else if (algorithm == 22 || algorithm == 18 || algorithm == 19) {
	  AsnKey asn = (AsnKey)key;
	  // Packet-order keys are stored as they are. Reversed keys are stored as a reversed copy, and
	  // all others store the seed.
	  if (asn.isPacketOrder()) {
	   setSk(asn.privateKey, asn.privateKey.length);
	  } else if (asn.needsReverse()) {
	   byte[] bString = StringUtil.copy(asn.privateKey);
	   StringUtil.reverse(bString);
	   setSk(bString, bString.length);
	  } else {
	   setSk(asn.seed, asn.seed.length);
	  }
	 } else if (algorithm == 25 || algorithm == 26 || algorithm == 27 || algorithm == 28) {
	  AsnKey asn = (AsnKey)key;
	  setSk(asn.privateKey, asn.privateKey.length);
	 } else { // Unsupport algorithm...
	  TextBuffer3 buf = new TextBuffer3();
	  buf.setText("Unsupport public-key algorithms: ");
	  buf.append(PgpUtil.publicKeyAlgorithmName(getAlgorithm()));
	  throw new SshException(109, buf.getText());
	 }
	}

	/** Encrypt all keys and parameters that are set.
	  *
	  * @param passPhrase the pass-phrase
	  * */
	private void encryptKeyMaterial(String passPhrase) {
	 // Builds the plain secret data, adds a hash or checksum, encrypts it per the S2K usage and
	 // stores the result in encryptedData.
	 int keyVersion = getVersion();

	 // Version 3 needs a pass phrase unless the usage is 0. Otherwise it fails with 122.
	 if (keyVersion == 3) {
	  if (!StringUtil.isEmpty(passPhrase) || getS2kUsage() == 0) {
	   encryptV3KeyMaterial(passPhrase);
	  } else {
	   throw new SshException(122, PgpUtil.errorText(122));
	  }
	 } else {
	  // For later versions an empty pass phrase turns the usage to 0, so the data is stored
	  // unencrypted. A non-empty pass phrase on an unencrypted packet switches it to usage 254.
	  if (StringUtil.isEmpty(passPhrase)) {
	   checkVersion(0);
	  } else {
	   if (getS2kUsage() == 0) {
	    checkVersion(254);
	   }
	  }

	  TextBuffer3 unencrypted = new TextBuffer3();
	  TextBuffer3 dBuffer = null;
	  TextBuffer4 data = null;
	  CryptoUtil cryptoUtil = null;
	  TextBuffer4 iv = null;
	  TextBuffer4 nonce = null;

	  int keySize = 0;

	  try {
	   switch (getAlgorithm()) {
	   case 1: // RSA
	   case 2: // RSA.encryption
	   case 3: // RSA.signing
	    writeMpi(unencrypted, getD(), getDLength());
	    // RSA values are always written with the smaller prime first. When p >= q the primes are
	    // swapped and u is recomputed as q^-1 mod p to match the written order. The stored fields
	    // themselves are left unswapped.
	    if (isPLessThanQ()) {
	     writeMpi(unencrypted, getPrimeP(), getPrimePLength());
	     writeMpi(unencrypted, getPrimeQ(), getPrimeQLength());
	     writeMpi(unencrypted, getU(), getULength());
	    } else {
	     // Reverse the 'p' and 'q' if 'p' >= 'q'
	     TextBuffer3 u = new TextBuffer3();
	     writeMpi(unencrypted, getPrimeQ(), getPrimeQLength());
	     writeMpi(unencrypted, getPrimeP(), getPrimePLength());
	     computeInverse(primeQ, primeP, u);
	     writeMpi(unencrypted, u.getBytes(), u.length());
	    }
	    break;

	   case 16: // ElGamal
	   case 17: // DSA
	    writeMpi(unencrypted, getX(), getXLength());
	    break;

	   case 18:
	   case 19:
	   case 22:
	    writeMpi(unencrypted, getSk(), getSkLength());
	    break;

	   case 25:
	   case 26:
	   case 27:
	   case 28:
	    // These algorithms store raw bytes with no MPI length header. unlock reads them back the
	    // same way.
	    unencrypted.append(getSk(), getSkLength());
	    break;

	   default:
	    TextBuffer3 buf = new TextBuffer3();
	    buf.setText("Unsupport public-key algorithms: ");
	    buf.append(PgpUtil.publicKeyAlgorithmName(getAlgorithm()));
	    throw new SshException(109, buf.getText());
	   }

	   // Usage 254 appends a hash of the plain data. AEAD (253) and unencrypted version 6 data get
	   // nothing, because AEAD has its own tag. Every other usage gets a two-octet checksum.
	   if (getS2kUsage() == 254) {
	    CryptoUtil cryptoUtil2 = PgpUtil.createDigest(2);

	    cryptoUtil2.update(unencrypted.getBytes(), 0, unencrypted.length(), true);
	    // Append the hash of the unencrypted data
	    unencrypted.append(cryptoUtil2.digest());
	   } else if (!(getS2kUsage() == 253 || (getVersion() == 6
	     && getS2kUsage() == 0))) {
	    // Append the checksum of the unencrypted data.
	    PgpUtil.appendChecksum(unencrypted.getBytes(), unencrypted.length(), unencrypted);
	   }

	   // With usage 0 the plain data plus checksum is stored as is.
	   if (getS2kUsage() != 0) {
	    if (getS2kUsage() == 253) {
	     data = new TextBuffer4();

	     // Form the AEAD encryption key
	     s2k.setType(4);
	     s2k.generateSalt();
	     keySize = PgpUtil.keySizeBits(getSymAlgorithm());
	     s2k.deriveKey(data, passPhrase, keySize);
	     // The S2K output is not used directly. It is passed through HKDF bound to this packet's
	     // header values.
	     byte[] aeadKeyBytes = deriveSessionKey(data.getBytes(), keySize);

	     // Random nonce
	     nonce = new TextBuffer4();
	     // The nonce length depends on the AEAD algorithm. unlock reads that many bytes back as
	     // the prefix.
	     PgpUtil.fillRandom(nonce, PgpUtil.aeadNonceLength(aeadAlgorithm));

	     byte[] encryptedMaterial = encryptBlock(aeadKeyBytes,
	       nonce.getBytes(), unencrypted.getBytes(), false);

	     // Stored as the nonce followed by the encrypted material
	     unencrypted.clear();
	     unencrypted.append(nonce.getBytes(), nonce.length());
	     unencrypted.append(encryptedMaterial, encryptedMaterial.length);
	    } else {
	     data = new TextBuffer4();
	     // Usages 254 and 255 derive the key with the S2K. Any other non-zero usage is itself a
	     // symmetric algorithm id, and the key is a plain hash of the pass phrase.
	     if (getS2kUsage() == 254 || getS2kUsage() == 255) {
	      getS2k().deriveKey(data, passPhrase,
	        PgpUtil.keySizeBits(getSymAlgorithm()));
	     } else {
	      TextBuffer4 sBuf = new TextBuffer4();
	      PgpUtil.encodePassword(sBuf, passPhrase);

	      cryptoUtil = PgpUtil.createDigest(1);
	      cryptoUtil.update(sBuf.getBytes(), 0, sBuf.length(), true);
	      data.append(cryptoUtil.digest());
	     }

	     iv = new TextBuffer4();
	     // The IV is one cipher block, for example 16 bytes for a 128-bit block.
	     PgpUtil.fillRandom(iv, PgpUtil.blockSizeBits(getSymAlgorithm()) / 8);
	     cryptoUtil = PgpUtil.createCipher(getSymAlgorithm(), data.getBytes(),
	       iv.getBytes(), false,
	       4,
	       1);

	     dBuffer = new TextBuffer3();
	     dBuffer.setBytes(cryptoUtil.encrypt(unencrypted.getBytes(), 0,
	       unencrypted.length(), true));
	     unencrypted.clear();

	     // The stored layout is the IV followed by the ciphertext.
	     unencrypted.append(iv.getBytes(), iv.length());
	     unencrypted.append(dBuffer.getBytes(), dBuffer.length());
	    }
	   }

	   encryptedData.set(unencrypted.getBytes(), unencrypted.length());
	   markChanged();
	  } catch (Exception e) {
	   // Every failure, including an unsupported algorithm, is reported as error 123 with the
	   // cause attached.
	   throw new SshException(e, 123, PgpUtil.errorText(123));
	  }
	 }
	}

	/** Unlock this key and populate the keys.
	  * <br><br>
	  *
	  * @param passPhrase
	  *            the <code>passPhrase</code> argument
	  * @throws SshException
	  *             the <code>SshException</code> exception
	  */
	public void unlock(String passPhrase) {
	 int s2kUsage;
	 S2K s2k;

	 // Only versions 3, 4 and 6 are accepted.
	 checkVersion2(getVersion());

	 // Pending material from loadFromString takes precedence over encryptedData and is read in
	 // without re-encryption.
	 if (hasPendingKey()) {
	  readKeyPacket(passPhrase, false);
	  return;
	 }

	 s2kUsage = getS2kUsage();
	 s2k = getS2k();

	 // A GNU dummy S2K marks a stub with no secret data, so unlocking returns with no material
	 // set.
	 if ((s2kUsage == 255 || s2kUsage == 254)
	   && s2k.isGnuDummy()) {
	  // Key stub without secret material, nothing to unlock.
	  return;
	 }

	 // This check runs before the pass phrase check, so an empty packet reports 508, not 122.
	 if (encryptedData.length() <= 0) {
	  throw new SshException(508, "No secret key data.");
	 }

	 if (StringUtil.isEmpty(passPhrase) && s2kUsage != 0) {
	  throw new SshException(122, PgpUtil.errorText(122));
	 }

	 // Version 3 has its own per-value layout and is handled separately.
	 if (getVersion() == 3) {
	  encryptRsaSecret(passPhrase);
	  return;
	 }

	 TextBuffer3 bu = new TextBuffer3();
	 try {
	  if (s2kUsage == 253) {
	   int keySize = PgpUtil.keySizeBits(symAlgorithm);
	   TextBuffer4 data = new TextBuffer4();

	   s2k.deriveKey(data, passPhrase, keySize);
	   byte[] aeadKeyBytes = deriveSessionKey(data.getBytes(), keySize);

	   // The stored data starts with the nonce
	   int ivLength = PgpUtil.aeadNonceLength(aeadAlgorithm);
	   // The first nonce-length bytes are the nonce. The AEAD ciphertext and tag follow.
	   byte[] ivBytes = StringUtil.copyRange(encryptedData.getBytes(), 0, ivLength);

	   byte[] decryptedBytes = encryptBlock(aeadKeyBytes, ivBytes, encryptedData.bytesFrom(ivLength), true);
	   bu.set(decryptedBytes, decryptedBytes.length);
	  } else {
	   // Non-AEAD usages, including the hash or checksum check, are handled by KeyFileReader.
	   KeyFileReader.decryptSecretData(getVersion(), getSymAlgorithm(), s2kUsage,
	     passPhrase, s2k, encryptedData.getBytes(), encryptedData.length(), bu);
	  }

	  PacketReader2 pkp = new PacketReader2();
	  pkp.setData(bu.getBytes(), bu.length());
	  switch (getAlgorithm()) {
	  case 1: // RSA
	  case 2: // RSA.encryption
	  case 3: // RSA.signing
	   // Each field is cleared before reading so old values cannot mix with new ones.
	   dValues.clear();
	   primeP.clear();
	   primeQ.clear();
	   uValues.clear();
	   pkp.readMpi(dValues);
	   pkp.readMpi(primeP);
	   pkp.readMpi(primeQ);
	   pkp.readMpi(uValues);
	   break;

	  case 16: // ElGamal
	  case 17: // DSA
	   xValues.clear();
	   pkp.readMpi(xValues);
	   break;

	  case 18:
	  case 19:
	  case 22:
	   skValues.clear();
	   pkp.readMpi(skValues);
	   break;

	  case 25:
	  case 26:
	  case 27:
	  case 28:
	   // The whole decrypted buffer is the raw key, matching the raw write in encryptKeyMaterial.
	   skValues.set(bu.getBytes(), bu.length());
	   break;

	  default:
	   TextBuffer3 buf = new TextBuffer3();
	   buf.setText("Unsupport public-key algorithms: ");
	   buf.append(PgpUtil.publicKeyAlgorithmName(getAlgorithm()));
	   throw new SshException(109, buf.getText());
	  }

	 } catch (Exception e) {
	  // Any failure, whether a wrong pass phrase or malformed data, surfaces as the same error
	  // 122.
	  throw new SshException(e, 122, PgpUtil.errorText(122));
	 }
	}

	/** Set pending key material from a {@link String}; it is read into
	  * the key on unlock.
	  * <br><br>
	  *
	  * @param keyStr the key material
	  */
	public void loadFromString(String keyStr) {
	 // The string is parsed right away. invalidate then drops the decoded state so the pending key
	 // is seen on the next access.
	 this.keyFileReader = new KeyFileReader();
	 this.keyFileReader.load(keyStr);
	 invalidate();
	}

	/** Decrypt RSA secret keys of version 3 packets.
	  * <br><br>
	  *
	  * @param password
	  *            the <code>password</code> argument
	  * @throws SshException
	  *             the <code>SshException</code> exception
	  */
	private void encryptRsaSecret(String password) {
	 // Decrypts the version 3 layout. Only RSA is accepted.
	 if (getAlgorithm() != 1) {
	  throw new SshException(109,
	    "Version 3 key packet only support RSA public-key algorithm.");
	 }
	 try {
	  TextBuffer3 iv = new TextBuffer3();
	  TextBuffer3 plain = new TextBuffer3();
	  TextBuffer3 checksum = new TextBuffer3();

	  // The layout is one IV block, then the MPIs, then a two-octet checksum. For example, 100
	  // bytes with an 8-byte block give an 8-byte IV, 90 bytes of MPIs and 2 bytes of checksum.
	  iv.set(encryptedData.getBytes(),
	    PgpUtil.blockSizeBits(getSymAlgorithm()) / 8);
	  plain.set(encryptedData.bytesFrom(iv.length()),
	    encryptedData.length() - iv.length() - 2);
	  checksum.set(encryptedData.bytesFrom(iv.length() + plain.length()), 2);

	  PacketReader2 reader = new PacketReader2();
	  reader.setData(plain.getBytes(), plain.length());

	  TextBuffer3 d = new TextBuffer3();
	  TextBuffer3 p = new TextBuffer3();
	  TextBuffer3 q = new TextBuffer3();
	  TextBuffer3 u = new TextBuffer3();

	  TextBuffer3 tmp = new TextBuffer3();

	  // Each MPI header is plain and only its body is encrypted.
	  reader.readMpiData(d, false);
	  reader.readMpiData(p, false);
	  reader.readMpiData(q, false);
	  reader.readMpiData(u, false);

	  TextBuffer4 pass1 = new TextBuffer4();
	  TextBuffer4 pass2 = new TextBuffer4();
	  PgpUtil.encodePassword(pass2, password);

	  CryptoUtil cryptoUtil = PgpUtil.createDigest(1);
	  cryptoUtil.update(pass2.getBytes(), 0, pass2.length(), true);
	  // The key is a hash of the pass phrase, with no salt.
	  pass1.append(cryptoUtil.digest());

	  // Each value uses the last block of the previous encrypted value as IV
	  cryptoUtil = PgpUtil.createCipher(getSymAlgorithm(), pass1.getBytes(), iv.getBytes(),
	    true, 4,
	    1);
	  tmp.clear();
	  tmp.setBytes(cryptoUtil.decrypt(d.getBytes(), 0, d.length(), true));
	  // The IV for the next value is the last block of this value's ciphertext, taken before d is
	  // overwritten with plain text.
	  iv.set(d.bytesFrom(d.length() - iv.length()), iv.length());
	  d.copyFrom(tmp);

	  cryptoUtil = PgpUtil.createCipher(getSymAlgorithm(), pass1.getBytes(), iv.getBytes(),
	    true, 4,
	    1);
	  tmp.clear();
	  tmp.setBytes(cryptoUtil.decrypt(p.getBytes(), 0, p.length(), true));
	  iv.set(p.bytesFrom(p.length() - iv.length()), iv.length());
	  p.copyFrom(tmp);

	  cryptoUtil = PgpUtil.createCipher(getSymAlgorithm(), pass1.getBytes(), iv.getBytes(),
	    true, 4,
	    1);
	  tmp.clear();
	  tmp.setBytes(cryptoUtil.decrypt(q.getBytes(), 0, q.length(), true));
	  iv.set(q.bytesFrom(q.length() - iv.length()), iv.length());
	  q.copyFrom(tmp);

	  cryptoUtil = PgpUtil.createCipher(getSymAlgorithm(), pass1.getBytes(), iv.getBytes(),
	    true, 4,
	    1);
	  tmp.clear();
	  tmp.setBytes(cryptoUtil.decrypt(u.getBytes(), 0, u.length(), true));
	  // u is the last value, so no further IV is needed.
	  u.copyFrom(tmp);

	  plain.clear();
	  // The checksum covers the plain MPIs, headers included.
	  writeMpi(plain, d.getBytes(), d.length());
	  writeMpi(plain, p.getBytes(), p.length());
	  writeMpi(plain, q.getBytes(), q.length());
	  writeMpi(plain, u.getBytes(), u.length());

	  TextBuffer3 hash = new TextBuffer3();
	  PgpUtil.appendChecksum(plain.getBytes(), plain.length(), hash);

	  if (!checksum.equalsBytes(hash.getBytes(), hash.length())) {
	   // On a checksum mismatch keep only d, and only if it passes a round trip
	   if (d.length() % 8 == 0 || !checkRoundTrip(d.getBytes())) {
	    throw new SshException(122, PgpUtil.errorText(122));
	   }
	   p.clear();
	   q.clear();
	   u.clear();
	  }

	  // The fields are assigned only after all checks pass, so a failure leaves the earlier values
	  // in place.
	  primeP.copyFrom(p);
	  primeQ.copyFrom(q);
	  uValues.copyFrom(u);
	  dValues.copyFrom(d);
	 } catch (Exception e) {
	  throw new SshException(e, 122, PgpUtil.errorText(122));
	 }
	}

	/** Read the pending key material into this packet.
	  * <br><br>
	  *
	  * @param kpw
	  *            the <code>kpw</code> argument
	  * @param isEncrypt
	  *            the <code>isEncrypt</code> argument
	  */
	private void readKeyPacket(String kpw, boolean isEncrypt) {
	 // Key types are 1 RSA, 2 DSA, 3 a key of this packet's own algorithm and 4 ElGamal. Any other
	 // type sets no material.
	 keyFileReader.decrypt(kpw);
	 int keyType = keyFileReader.getKeyType();

	 if (keyType == 1) { // RSA
	  RsaKeyPacket rsa = new RsaKeyPacket();

	  keyFileReader.readKey(rsa);
	  // RSA and DSA keys are checked before use. Type 3 and ElGamal keys are not checked.
	  CryptoFactory.checkKey(rsa);
	  setKeyMaterial(1, rsa);
	 } else if (keyType == 2) { // DSA
	  DsaKeyPacket dsa = new DsaKeyPacket();

	  keyFileReader.readKey(dsa);
	  CryptoFactory.checkKey(dsa);
	  setKeyMaterial(17, dsa);
	 } else if (keyType == 3) {
	  byte algorithm = this.getAlgorithm();
	  AsnKey asn = new AsnKey();

	  keyFileReader.readKey(asn);
	  setKeyMaterial(algorithm, asn);
	 } else if (keyType == 4) { // ELG
	  if (ConfigurableProcessor.fipsMode) {
	   throw new SshException(109, "ElGamal is not a FIPS compliant algorithm.");
	  }

	  ElGamalKeyPacket elg = new ElGamalKeyPacket();

	  keyFileReader.readKey(elg);
	  setKeyMaterial(16, elg);
	 }

	 // With isEncrypt set, the new material is encrypted with the same pass phrase.
	 if (isEncrypt) {
	  encryptKeyMaterial(kpw);
	 }
	}

	// Checks that the given d works as RSA private exponent of this key
	// by an encrypt/decrypt round trip.
	private boolean checkRoundTrip(byte[] dBytes) {
	 // Builds an RSA key from this packet's n and e and the given d, then checks that encrypt
	 // followed by decrypt returns the message.
	 try {
	  CryptoUtil ssc = new CryptoUtil();
	  RsaKeyPacket rsa = new RsaKeyPacket();
	  rsa.privateExponent = dBytes;
	  rsa.publicExponent = getExponentE();
	  rsa.modulus = getModulusN();
	  ssc.setKey(rsa);
	  TextBuffer3 msg = new TextBuffer3();
	  msg.setText("Hello Kitty");
	  byte[] cipher = ssc.encrypt(msg.getBytes());

	  return msg.contentEquals(ssc.decrypt(cipher));
	 } catch (InvalidInputException iie) {
	  return false;
	 }
	}

	/** Encrypt the RSA key material (d, p, q, u) of a version 3 packet.
	  * 
	  * Each value uses the last block of the previous encrypted value as IV,
	  * so the order D, P, Q, U matters.
	  *
	  * @param qp the pass phrase
	  */
	private void encryptV3KeyMaterial(String qp) {
	 if (getAlgorithm() != 1) {
	  throw new SshException(109,
	    "Version 3 key packet only support RSA public-key algorithm.");
	 }
	 // Version 3 stores the symmetric algorithm id as the S2K usage.
	 checkVersion(getSymAlgorithm());

	 try {
	  TextBuffer4 sii = new TextBuffer4();
	  TextBuffer4 rii = new TextBuffer4();
	  PgpUtil.encodePassword(rii, qp);

	  CryptoUtil cryptoUtil = PgpUtil.createDigest(1);
	  cryptoUtil.update(rii.getBytes(), 0, rii.length(), true);
	  sii.append(cryptoUtil.digest());

	  TextBuffer3 iv = new TextBuffer3();
	  TextBuffer3 pad = new TextBuffer3();
	  // Only the first value uses the random IV. Each later value uses the last ciphertext block
	  // of the one before it.
	  PgpUtil.fillRandom(iv, PgpUtil.blockSizeBits(getSymAlgorithm()) / 8);

	  cryptoUtil = PgpUtil.createCipher(getSymAlgorithm(), sii.getBytes(), iv.getBytes(),
	    false, 4,
	    1);

	  TextBuffer3 mm = new TextBuffer3();
	  mm.setBytes(cryptoUtil.encrypt(getD(), 0, getDLength(), true));

	  // This chain must match encryptRsaSecret. Reordering D, P, Q, U breaks decryption.
	  pad.set(mm.bytesFrom(mm.length() - iv.length()), iv.length());

	  TextBuffer3 encryptedP = new TextBuffer3();
	  cryptoUtil = PgpUtil.createCipher(getSymAlgorithm(), sii.getBytes(), pad.getBytes(),
	    false, 4,
	    1);
	  encryptedP.setBytes(cryptoUtil.encrypt(getPrimeP(), 0, getPrimePLength(), true));

	  pad.set(encryptedP.bytesFrom(encryptedP.length() - iv.length()), iv.length());

	  TextBuffer3 encryptedQ = new TextBuffer3();
	  cryptoUtil = PgpUtil.createCipher(getSymAlgorithm(), sii.getBytes(), pad.getBytes(),
	    false, 4,
	    1);
	  encryptedQ.setBytes(cryptoUtil.encrypt(getPrimeQ(), 0, getPrimeQLength(), true));

	  pad.set(encryptedQ.bytesFrom(encryptedQ.length() - iv.length()), iv.length());

	  TextBuffer3 encryptedU = new TextBuffer3();
	  cryptoUtil = PgpUtil.createCipher(getSymAlgorithm(), sii.getBytes(), pad.getBytes(),
	    false, 4,
	    1);
	  encryptedU.setBytes(cryptoUtil.encrypt(getU(), 0, getULength(), true));

	  encryptedData.clear();

	  // IV, then each value as plain MPI header and encrypted body
	  encryptedData.append(iv.getBytes(), iv.length());
	  // The header for each value is written unencrypted and is followed by its encrypted body.
	  writeMpiHeader(encryptedData, getD(), getDLength());

	  encryptedData.append(mm.getBytes(), mm.length());
	  writeMpiHeader(encryptedData, getPrimeP(), getPrimePLength());

	  encryptedData.append(encryptedP.getBytes(), encryptedP.length());
	  writeMpiHeader(encryptedData, getPrimeQ(), getPrimeQLength());

	  encryptedData.append(encryptedQ.getBytes(), encryptedQ.length());
	  writeMpiHeader(encryptedData, getU(), getULength());

	  encryptedData.append(encryptedU.getBytes(), encryptedU.length());

	  // Checksum over the plain values
	  TextBuffer3 unencrypted = new TextBuffer3();

	  writeMpi(unencrypted, getD(), getDLength());
	  writeMpi(unencrypted, getPrimeP(), getPrimePLength());
	  writeMpi(unencrypted, getPrimeQ(), getPrimeQLength());
	  writeMpi(unencrypted, getU(), getULength());

	  // The checksum over the plain MPIs goes at the end as the final two octets.
	  PgpUtil.appendChecksum(unencrypted.getBytes(), unencrypted.length(),
	    encryptedData);

	  markChanged();
	 } catch (Exception e) {
	  // Failures are reported as 123 with the cause attached.
	  throw new SshException(e, 123, PgpUtil.errorText(123));
	 }
	}

	/** Check the version is what we support.
	  * <br><br>
	  *
	  * @param version
	  *            the <code>version</code> argument
	  * @throws SshException
	  *             the <code>SshException</code> exception
	  */
	private void checkVersion2(int version) {
	 // Any other version fails with error 108.
	 if (! (version == 3 || version == 4 || version == 6)) {
	  TextBuffer3 buf = new TextBuffer3();
	  buf.setText("Do not support version ");
	  buf.append(version);
	  buf.append(" secret key or secret-subkey packet");
	  throw new SshException(108, buf.getText());
	 }
	}

	/**
	  * Whether 'p' < 'q'.
	  * <br><br>
	  * 
	  * @return is p less then q
	  */
	private boolean isPLessThanQ() {
	 // Both are read as unsigned big-endian magnitudes.
	 BigInteger p = new BigInteger(1, primeP.getBytes());
	 BigInteger q = new BigInteger(1, primeQ.getBytes());

	 return p.compareTo(q) < 0;
	}

	/** Computes the inverse of value modulo modulus into res.
	  * <br><br>
	  *
	  * @param value
	  *            the value
	  * @param modulus
	  *            the modulus
	  * @param res
	  *            the res
	  */
	private void computeInverse(TextBuffer3 value, TextBuffer3 modulus,
	   TextBuffer3 res) {
	 byte[] result;
	 BigInteger bigA;
	 BigInteger bigB;

	 bigA = new BigInteger(1, value.getBytes());
	 bigB = new BigInteger(1, modulus.getBytes());
	 // The result is value^-1 mod modulus, for example 3 mod 7 gives 5. BigInteger.modInverse
	 // throws ArithmeticException when no inverse exists.
	 result = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(bigA.modInverse(bigB));
	 res.setBytes(result);
	}

	/** Derives the AEAD key from the S2K output.
	  * <br><br>
	  *
	  * @param hashOutput
	  * @param keySize
	  * @return deriveSessionKey
	  * @throws Exception
	  */
	private byte[] deriveSessionKey(byte[] hashOutput, int keySize) throws Exception {
	 byte[] info = new byte[4];
	 // The info holds the packet header octet, the version and the symmetric and AEAD ids, so
	 // changing any of them changes the key.
	 info[0] = (byte)(0xc0 | getTag());
	 info[1] = (byte)getVersion();
	 info[2] = (byte)getSymAlgorithm();
	 info[3] = (byte)aeadAlgorithm;

	 // The bit count is rounded up to whole octets, for example 256 bits gives 32 octets.
	 int octetCount = (keySize + 7) / 8;

	 return PgpUtil.hkdf(3, info, ConfigurableProcessor.hkdfSalt, hashOutput, octetCount);
	}

	/** Encrypts, or decrypts when <code>decrypt</code> is set, with the AEAD
	  * cipher. The packet header and the public key part are the associated data.
	  * <br><br>
	  *
	  * @param key
	  *            the key
	  * @param nonce
	  *            the nonce
	  * @param bodyArg
	  *            the bodyArg
	  * @param decrypt
	  *            the decrypt
	  * @return encryptBlock
	  * @throws Exception
	  *             the exception
	  */
	private byte[] encryptBlock(byte[] key, byte[] nonce, byte[] bodyArg,
	   boolean decrypt) throws Exception {
	 TextBuffer3 headbuffer = new TextBuffer3();

	 // The associated data is the header octet plus the encoded public part, so any change to the
	 // public key makes AEAD decryption fail.
	 headbuffer.append((byte)(0xc0 | getTag()));

	 super.encodeBody(headbuffer);

	 CryptoUtil aeadCipher = PgpUtil.createAead(symAlgorithm, aeadAlgorithm, key, nonce, headbuffer.getBytes(), PgpUtil.aeadTagLength(aeadAlgorithm), decrypt);

	 if (decrypt) {
	  return aeadCipher.aeadDecrypt(bodyArg, 0, bodyArg.length, true);
	 } else {
	  return aeadCipher.aeadEncrypt(bodyArg, 0, bodyArg.length, true);
	 }
	}

	/** Encode the packet body.
	  * <br><br>
	  *
	  * @param buf
	  *            the <code>buf</code> argument
	  * @throws SshException
	  *             the <code>SshException</code> exception
	  */
	@Override
	protected void encodeBody(TextBuffer3 buf) throws SshException {
	 int ivoff = 0;
	 int value = 0;

	 super.encodeBody(buf);
	 // This records the length of the public part, before any secret field is written.
	 secretDataLength = buf.length();

	 if (s2kUsage == 0) {
	  // S2K Usage
	  writeValue(buf, s2kUsage, 1);
	 } else if (s2kUsage == 254 || s2kUsage == 255
	   || s2kUsage == 253) {
	  // S2K Usage
	  writeValue(buf, s2kUsage, 1);

	  // Version 6 writes a count of the following parameter octets, which is filled in once they
	  // are known.
	  if (getVersion() == 6) {
	   // Count of the following parameters, patched below.
	   writeValue(buf, 0, 1);
	   // ivoff points at the count octet.
	   ivoff = buf.length() - 1;
	  }

	  // Symmetric key algorithm
	  writeValue(buf, symAlgorithm, 1);
	  if (s2kUsage == 253) {
	   writeValue(buf, aeadAlgorithm, 1);
	  }

	  int s2kLengthOff = 0;
	  // Version 6 with usage 254 or 253 also writes the S2K length.
	  if (getVersion() == 6 && (s2kUsage == 254 || s2kUsage == 253)) {
	   // Length of the S2K specifier, patched below.
	   s2kLengthOff = buf.length();
	   writeValue(buf, 0, 1);
	  }

	  // String-to-key (S2K) specifier
	  this.s2k.write(buf);

	  if (s2kLengthOff > 0) {
	   // The length is the number of octets written after the length octet. For example, an S2K of
	   // 11 octets stores 11.
	   value = buf.length() - s2kLengthOff - 1;
	   buf.getBuffer()[s2kLengthOff] = (byte) value;
	  }
	 } else {
	  // Symmetric key algorithm given as S2K usage
	  writeValue(buf, symAlgorithm, 1);

	  if (getVersion() == 6) {
	   // Count of the following parameters, patched below.
	   writeValue(buf, 0, 1);
	   ivoff = buf.length() - 1;
	  }
	 }

	 // Encoding needs either stored secret data or a pending key. Otherwise it fails with 113.
	 if (encryptedData.length() <= 0 && !hasPendingKey()) {
	  throw new SshException(113, PgpUtil.errorText(113));
	 }

	 // Version 6 moves the IV or nonce into the counted parameters. The count covers the algorithm
	 // ids, the S2K length, the S2K and the IV.
	 if (getVersion() == 6 && ivoff > 0) {
	  int ivLen = this.s2kUsage == 253 ? PgpUtil.aeadNonceLength(aeadAlgorithm)
	    : PgpUtil.blockSizeBits(this.symAlgorithm) / 8;

	  // The IV is counted with the parameters
	  if (encryptedData.length() >= ivLen) {
	   byte[] bytes = encryptedData.getBytes();
	   buf.append(bytes, ivLen);
	  }

	  buf.getBuffer()[ivoff] = (byte) (buf.length() - ivoff - 1);

	
	  // The rest of the data follows the count-covered part.
	  if (encryptedData.length() - ivLen >  0) {
		  buf.append(encryptedData.bytesFrom(ivLen), encryptedData.length() - ivLen);
	  }
	 } else {
	  // Copy the whole secret data
	  byte[] bytes = encryptedData.getBytes();
	  // Other versions, or unencrypted data, write the data in one piece.
	  buf.append(bytes, encryptedData.length());
	 }
	}

	/** Parse the packet body.
	  * <br><br>
	  *
	  * @throws SshException
	  *             the <code>SshException</code> exception
	  */
	@Override
	protected void decodeBody() throws SshException {
	 int bound = -1;

	 super.decodeBody();
	 // This is the end of the public part, the same value encodeBody records.
	 secretDataLength = getPosition();

	 s2kUsage = readValue(1);
	 TextBuffer3 buff = new TextBuffer3();

	 // Version 6 with encryption gives an octet count. bound is the position where those
	 // parameters end.
	 if (version == 6 && s2kUsage != 0) {
	   // Count of the following parameters.
	   bound = readValue(1) + getPosition();
	 }

	 if (s2kUsage == 0) {
	  // Unencrypted keys keep symmetric algorithm 0.
	  symAlgorithm = 0;

	 } else if (s2kUsage == 254 || s2kUsage == 255
	   || s2kUsage == 253) {
	  // Symmetric key algorithm
	  symAlgorithm = readValue(1);
	  if (s2kUsage == 253) {
	   aeadAlgorithm = readValue(1);
	  }

	  if (version == 6 && (s2kUsage == 254 || s2kUsage == 253)) {
	   // Length of the S2K specifier, not needed
	   readValue(1);
	  }

	  readS2K(s2k);
	 } else {
	  // Any other usage value is itself the symmetric algorithm id.
	  symAlgorithm = s2kUsage;
	 }

	 if (bound >= 0) {
	  // Remaining parameters up to the bound
	  int value = bound - getPosition();

	  // The IV is read here only when its length matches exactly. Otherwise it stays in the body
	  // and is still copied below, so encryptedData always starts with the IV.
	  if (isValidLength(value)) {
	    // The IV
	    readBytes(buff, value);
	  }
	 }
	 // Anything read earlier is cleared first, so a re-parse cannot append to old data.
	 encryptedData.clear();
	 encryptedData.append(buff.getBytes(), buff.length());

	 // Append the rest of the body
	 readBytes(encryptedData, -1);
	}

	/** Check that the value equals the IV length.
	  * <br><br>
	  *
	  * @param value
	  * @return true if value is valid, false otherwise.
	  */
	private boolean isValidLength(int value) {
		// A negative value means the S2K already ran past the bound.
		if (value < 0) {
			return false;
		}

		// The expected length is the AEAD nonce length for usage 253, or one cipher block
		// otherwise.
		int expectedValue = s2kUsage == 253 ? PgpUtil.aeadNonceLength(aeadAlgorithm) : PgpUtil.blockSizeBits(symAlgorithm) / 8;
	    return (value == expectedValue);
	}

	/** Check the packet has the pending key or not.
	  * <br><br>
	  *
	  * @return true if has the pending key. Otherwise return false.
	  */
	private boolean hasPendingKey() {
	 // A pending key exists only after loadFromString or a copy of a packet that had one.
	 return this.keyFileReader != null;
	}

	/** An accessor to retrieve a packet as a representative string.
	  * <br><br>
	  *
	  * @return packet as a string.
	  */
	@Override
	public String toString() {
	 // The superclass fills description with the public fields, and this method appends to it.
	 super.toString();

	 // S2K Usage
	 description.append("\r\n\tS2K Usage: ");
	 int usage = getS2kUsage();
	 description.append(usage);
	 if (usage == 0) {
	  description.append(" (Unencrypted)");
	 } else if(usage == 254) {
	  description.append(" (SHA1)");
	 } else if(usage == 255) {
	  description.append(" (Checksum)");
	 }else if(usage == 253) {
	  description.append(" (AEAD)");
	 }

	 // S2K
	 description.append("\r\n\tSecret-Key Encryption: ");
	 if (usage == 0) {
	  description.append("Unencrypted");
	 } else if(usage == 254 || usage == 255 || usage == 253) {
	  // Symmetric-Key Algorithm
	  description.append("\r\n\t\tSymmetric Alg: ");
	  description.append(PgpUtil.symmetricAlgorithmName(getSymAlgorithm()));

	  if (usage == 253) {
	   description.append("\r\n\t\tAEAD Alg: ");
	   description.append(PgpUtil.aeadAlgorithmName(aeadAlgorithm));
	  }

	  description.append("\r\n\t\tS2K: ");
	  description.append(s2k.toString());
	 } else {
	  // Symmetric-Key Algorithm
	  description.append("\r\n\t\tSymmetric Alg: ");
	  description.append(PgpUtil.symmetricAlgorithmName(getSymAlgorithm()));
	 }

	 // Key material is printed in hex whenever it is decrypted. Otherwise only the length of the
	 // encrypted data is shown.
	 if (getDLength() > 0 || getXLength() > 0 || getSkLength() > 0) {
	  switch (getAlgorithm()) {
	  case 1: // RSA
	  case 2: // RSA.encryption
	  case 3: // RSA.signing
	   description.append("\r\n\td: ");
	   PgpUtil.appendHex(getD(), getDLength(), description);

	   description.append("\r\n\tp: ");
	   PgpUtil.appendHex(getPrimeP(), getPrimePLength(), description);

	   description.append("\r\n\tq: ");
	   PgpUtil.appendHex(getPrimeQ(), getPrimeQLength(), description);

	   description.append("\r\n\tu: ");
	   PgpUtil.appendHex(getU(), getULength(), description);
	   break;

	  case 16: // ElGamal
	  case 17: // DSA
	   description.append("\r\n\tx: ");
	   PgpUtil.appendHex(getX(), getXLength(), description);
	   break;

	  case 18:
	  case 19:
	  case 22:
	  case 25:
	  case 26:
	  case 27:
	  case 28:
	   description.append("\r\n\tsk: ");
	   PgpUtil.appendHex(getSk(), getSkLength(), description);
	   break;

	  default:
	   description.append("\r\n\tUnsupported public-key algorithm");
	  }
	 } else {
	  description.append("\r\n\t[Encrypted Data] len: ");
	  description.append(encryptedData.length());
	 }

	 return description.getText();
	}

	/** This method copies the fields from super class, and the secret key
	  * fields when the source is a secret key or secret subkey packet.
	  *
	  * <br><br>
	  *
	  * @param sourceKey
	  *            the <code>sourceKey</code> argument
	  */
	@Override
	public void copyFields(PublicKeyPacket sourceKey) {
	 super.copyFields(sourceKey);

	 // The secret fields are copied only from tag 7 or tag 5 packets. For other sources they keep
	 // their current values.
	 if ((sourceKey.getTag() == 7)
	   || (sourceKey.getTag() == 5)) {
	  SecretKeyPacket skp = (SecretKeyPacket)sourceKey;

	  s2kUsage = skp.s2kUsage;
	  symAlgorithm = skp.symAlgorithm;
	  aeadAlgorithm = skp.aeadAlgorithm;
	  s2k.copyFrom(skp.s2k);
	  encryptedData.copyFrom(skp.encryptedData);
	  dValues.copyFrom(skp.dValues);
	  uValues.copyFrom(skp.uValues);
	  xValues.copyFrom(skp.xValues);
	  skValues.copyFrom(skp.skValues);
	  secretDataLength = skp.secretDataLength;

	  extraData.copyFrom(skp.extraData);

	  // The pending reader is duplicated, not shared, so decrypting one packet leaves the other's
	  // state alone.
	  if (skp.keyFileReader != null) {
	   keyFileReader = new KeyFileReader();
	   keyFileReader.copyFrom(skp.keyFileReader);
	  } else {
	   keyFileReader = null;
	  }
	 }
	}
}
