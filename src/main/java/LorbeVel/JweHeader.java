package LorbeVel;

import java.util.Vector;

/**
 * JWE (RFC 7516) header.
 */
class JweHeader extends JoseHeader
{
  // ── Specific members ─────────────────────────────────────────────────────────

  /** 'zip' -- compression algorithm applied to the plaintext. */
  private TextBuffer3   compression = new TextBuffer3();

  /** 'apu' -- Agreement PartyUInfo. Written to the header as Base-64url. */
  private TextBuffer3   partyU = new TextBuffer3();

  /** 'apv' -- Agreement PartyVInfo. Written to the header as Base-64url. */
  private TextBuffer3   partyV = new TextBuffer3();

  /** 'epk' -- sender's ephemeral key for ECDH-ES key agreement.
      Stored as a parsed {@link Certificate3} (curve + binary X/Y);
      the JSON form is produced on demand via {@link #exportEphemeralKey}
      and parsed via {@link #setEphemeralKeyJwk}. */
  private Certificate3  ephemeralKey = new Certificate3();

  /** 'p2s' -- PBES2 salt input. */
  private TextBuffer4   p2sSalt = new TextBuffer4();

  /** 'p2c' -- PBES2 iteration count. */
  private int           p2c;

  /** Key-management algorithm id ('alg'); -1 when unknown. */
  private int           algorithmId;

  /** Content-encryption algorithm id ('enc'); -1 when unknown. */
  private int           encryptionId;

  /** Content-encryption key length override. 0 = use algorithm default. */
  private int           keySize;

  // ── Constructor ──────────────────────────────────────────────────────────────

  public JweHeader()
  {
    // The constructor and reset() leave algorithmId and encryptionId at 0, so a fresh header reads
    // as "RSA1_5" with "A128CBC-HS256", not as unknown.
    reset();
  }

  // ── Key-management algorithm ('alg') ─────────────────────────────────────────

  /** Return the current algorithm id. */
  public int getAlgorithmId()
  {
    return algorithmId;
  }

  /** Return the algorithm name string for the current algorithmId (e.g. "RSA-OAEP"). */
  public String getAlgorithmName()
  {
    return algorithmNameOf(algorithmId);
  }

  /** Set the algorithm by enum id. */
  public void setAlgorithmId(int id)
  {
    algorithmId = id;
  }

  /** Set the algorithm by JWE name string; sets algorithmId = -1 on no match. */
  public void setAlgorithm(String algorithmName)
  {
    algorithmId = algorithmIdFromName(algorithmName);
  }

  // ── Compression ──────────────────────────────────────────────────────────────

  /** Set the compression algorithm name (e.g. "DEF"). */
  public void setCompression(String compressionName)
  {
    compression.setText(compressionName);
  }

  /** Return the compression algorithm name, or "" if not set. */
  public String getCompression()
  {
    return compression.getText();
  }

  // ── Agreement parties ────────────────────────────────────────────────────────

  /**
   * Set PartyUInfo ('apu'). A value prefixed with "[b64]" or "[B64]"
   * is Base-64 decoded and stored as raw bytes.
   */
  public void setPartyU(String apuValue)
  {
    encodeBase64Into(apuValue, partyU);
  }

  /** Set PartyUInfo ('apu') from raw bytes. */
  public void setPartyUBytes(byte[] bytes)
  {
    partyU.setBytes(bytes);
  }

  /**
   * Return the raw producer name bytes. The returned reference points
   * directly into the header structure; copy if you need a stable snapshot.
   */
  public byte[] getPartyUBytes()
  {
    return partyU.getBytes();
  }

  /** Return the stored 'apu' value as a string. */
  public String getPartyU()
  {
    return partyU.getText();
  }

  /**
   * Set PartyVInfo ('apv'). A value prefixed with "[b64]" or "[B64]"
   * is Base-64 decoded and stored as raw bytes. See setPartyU().
   */
  public void setPartyV(String apvValue)
  {
    encodeBase64Into(apvValue, partyV);
  }

  /** Set PartyVInfo ('apv') from raw bytes. */
  public void setPartyVBytes(byte[] bytes)
  {
    partyV.setBytes(bytes);
  }

  /**
   * Return the raw recipient name bytes.
   * The returned reference points directly into the header structure;
   * copy if you need a stable snapshot.
   */
  public byte[] getPartyVBytes()
  {
    return partyV.getBytes();
  }

  /** Return the stored 'apv' value as a string. */
  public String getPartyV()
  {
    return partyV.getText();
  }

  // ── Ephemeral key (ECDH-ES) ──────────────────────────────────────────────────

  /**
   * Parse a JWK EC key from a {@link DocumentReader} into
   * this header's ephemeral key.
   * Recognised structure:
   * { "kty":"EC", "crv":"P-256", "x":Base-64url, "y":Base-64url, ... }
   */
  public void setEphemeralKeyJwk(DocumentReader reader)
  {
    readEcKeyJson(reader, ephemeralKey);
  }

  /**
   * Set the ephemeral key from an already-parsed {@link Certificate3}.
   */
  public void setEphemeralKey(Certificate3 key)
  {
    // The key's contents are copied into the header's own instance, so later changes to the
    // argument do not affect this header.
    ephemeralKey.copyFrom(key);
  }

  /**
   * Serialize this header's ephemeral key into the supplied
   * {@link TextBuffer3} as a JWK JSON object --
   * { "kty":"EC", "crv":..., "x":..., "y":... [, "d":...] }.
   */
  public void exportEphemeralKey(TextBuffer3 target)
  {
    writeEcKeyJson(ephemeralKey, target);
  }

  /** Return the sender's ephemeral key. */
  public Certificate3 getEphemeralKey()
  {
    // Returns the header's own instance; changes made through it change this header.
    return ephemeralKey;
  }
  /**
   * 'p2s' salt input (RFC 7518 §4.8).
   */
  public void setP2sSalt(byte[] salt)
  {
    p2sSalt.setBytes(salt);
  }

  /** 'p2s' as raw bytes. */
  public byte[] getP2sSalt()
  {
    return p2sSalt.getBytes();
  }

  /**
   * Iteration count for PBKDF2 ('p2c' in JWE).
   */
  public void setP2c(int count)
  {
    this.p2c = count;
  }

  public int getP2c()
  {
    return p2c;
  }

  // ── Content-encryption algorithm ('enc') ─────────────────────────────────────

  /** Set the content-encryption algorithm by name (e.g. "A128CBC-HS256"). */
  public void setEncryption(String encryptionName)
  {
    setEncryptionId(encryptionIdFromName(encryptionName));
  }

  /** Set the content-encryption algorithm by enum id. */
  public void setEncryptionId(int id)
  {
    encryptionId = id;
  }

  /** Return the content-encryption algorithm id. */
  public int getEncryptionId()
  {
    return encryptionId;
  }

  /** Return the content-encryption algorithm name (e.g. "A128CBC-HS256"). Returns "" if not set. */
  public String getEncryptionName()
  {
    return encryptionNameOf(encryptionId);
  }

  /** Key size in bytes: the override when set, otherwise the algorithm default. */
  public int getKeySize()
  {
    // Any positive override wins over the 'enc' default; zero or a negative value falls back to
    // defaultKeySize().
    return keySize > 0 ? keySize : defaultKeySize();
  }

  /** Default key size in bytes derived from the selected 'enc' algorithm. */
  public int defaultKeySize()
  {
    // Sizes are in bytes; the CBC-HMAC cases return the combined MAC and encryption key, twice the
    // AES size (A128CBC-HS256: 2 x 16 = 32). Unknown ids fall back to 16.
    switch(encryptionId)
    {
      case 0:  return  32; //EncryptionAES_128_CBC_HMAC_SHA_256
      case 1:  return  48; //EncryptionAES_192_CBC_HMAC_SHA_384
      case 2:  return  64; //EncryptionAES_256_CBC_HMAC_SHA_512
      case 3:  return  16; //EncryptionAES_128_GCM
      case 4:  return  24; //EncryptionAES_192_GCM
      case 5:  return  32; //EncryptionAES_256_GCM
      default: return  16;
    }
  }

  // ── Derived predicates ────────────────────────────────────────────────────────

  public boolean isPbes2()
  {
    // The ids checked by these predicates must stay in step with algorithmIdFromName and
    // algorithmNameOf.
    int a = algorithmId;
    return a == 14 ||
        a == 15 ||
           a == 16;
  }

  public boolean isDirect()
  {
    return algorithmId == 6;
  }

  public boolean isRsa()
  {
    int a = algorithmId;
    return a == 0 ||//AlgorithmRSA_1_5
           a == 1 ||//AlgorithmRSA_OAEP
           a == 2;  //AlgorithmRSA_OAEP_256
  }

  public boolean isEcdhEs()
  {
    int a = algorithmId;
    return a == 7 ||
        a == 8 ||
           a == 9 ||
              a == 10;
  }

  public boolean isAesKw()
  {
    int a = algorithmId;
    return a == 3 ||
        a == 4 ||
           a == 5;
  }

  public boolean isAesGcmKw()
  {
    int a = algorithmId;
    return a == 11 ||
        a == 12 ||
           a == 13;
  }

  public boolean isUnknownAlgorithm()
  {
    return algorithmId == -1;
  }

  public boolean isGcmEncryption()
  {
    int e = encryptionId;
    return e == 3 ||
        e == 4 ||
           e == 5;
  }

  public boolean isCbcEncryption()
  {
    int e = encryptionId;
    return e == 0 ||
        e == 1 ||
           e == 2;
  }

  public boolean isUnknownEncryption()
  {
    return encryptionId == -1;
  }

  // ── JoseHeader overrides ──────────────────────────────────────────────────────

  @Override
  protected void collectHeaders(Vector 
    headers)
  {
    TextBuffer3 buf = new TextBuffer3();

    // 'alg' is always written, even when algorithmId is unknown, in which case the value is the
    // empty string; 'enc' below is skipped when its name is empty.
    addEntry(headers, "alg", getAlgorithmName(), 2);

    String enc = getEncryptionName();

    if (!StringUtil.isEmpty(enc))
      addEntry(headers, "enc", enc, 2);

    if (compression.length() > 0)
      addEntry(headers, "zip", compression.getText(), 2);

    if (!ephemeralKey.isEmpty()) {
      buf.clear();
      exportEphemeralKey(buf);
      // 'epk' is passed with kind 0 rather than 2 because buf already holds a JSON object, not a
      // string value.
      addEntry(headers, "epk", buf.getText(), 0);
    }

    if (partyU.length() > 0) {
      buf.clear();
      // The apu, apv and p2s bytes are stored raw and only Base-64 encoded here, so the setters
      // must not be given pre-encoded text unless it carries the "[b64]" prefix.
      Base64Decoder.encode(partyU.getBytes(), 0, partyU.length(), buf);
      addEntry(headers, "apu", buf.getText(), 2);
    }

    if (partyV.length() > 0) {
      buf.clear();
      Base64Decoder.encode(partyV.getBytes(), 0, partyV.length(), buf);
      addEntry(headers, "apv", buf.getText(), 2);
    }

    // A zero or negative iteration count is treated as unset and 'p2c' is omitted; the count is
    // passed with kind 3 rather than as a string.
    if (p2c > 0) {
      buf.clear();
      buf.append(p2c);
      addEntry(headers, "p2c", buf.getText(), 3);
    }

    if (p2sSalt.length() > 0) {
      buf.clear();
      Base64Decoder.encode(p2sSalt.getBytes(), 0, p2sSalt.length(), buf);
      addEntry(headers, "p2s", buf.getText(), 2);
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // The buffer and key fields are duplicated, so the copy does not share them with this header.
    JweHeader copy = (JweHeader) super.clone();
    copy.compression = TextBuffer3.copyOf(compression);
    copy.partyU = TextBuffer3.copyOf(partyU);
    copy.partyV = TextBuffer3.copyOf(partyV);
    copy.ephemeralKey = new Certificate3();
    copy.ephemeralKey.copyFrom(ephemeralKey);
    copy.p2sSalt = new TextBuffer4();
    copy.p2sSalt.copyFrom(p2sSalt);
    return copy;
  }

  // ── JWK JSON (de)serialisation ────────────────────────────────────────────────

  /**
   * Render an EC key into a JWK JSON object appended to the supplied
   * {@link TextBuffer3}. The private part "d" is included unless the
   * key is public only.
   */
  public static void writeEcKeyJson(Certificate3 key, TextBuffer3 target)
  {
    int cs = key.getCurve();
    String crv;

    if (cs == 0) {
      crv = "P-256";

    } else if (cs == 1) {
      crv = "P-384";

    } else if (cs == 2) {
      crv = "P-521";

    } else if (cs == 10) {
      crv = "secp256k1";

    } else {
      // Only P-256, P-384, P-521 and secp256k1 map to a JWK "crv"; any other curve id throws
      // instead of writing a partial key.
      throw new SshException(101, "Invalid EC curve.");
    }

    // root = {"kty":"EC","crv":"...","x":"...","y":"..." [,"d":"..."]}
    DocumentReader doc = new DocumentReader(null, new Object());
    doc.beginObject();
    doc.addValue("kty", "EC", 2);
    doc.addValue("crv", crv, 2);

    TextBuffer3 b64 = new TextBuffer3();

    byte[] qx = key.getX();
    Base64Decoder.encode(qx, 0, qx.length, b64);
    doc.addValue("x", b64.getText(), 2);

    byte[] qy = key.getY();
    b64.clear();
    Base64Decoder.encode(qy, 0, qy.length, b64);
    doc.addValue("y", b64.getText(), 2);

    // The private scalar "d" is written whenever the key is not public only, so exporting a full
    // key puts the private part into the output.
    if (!key.isPublicOnly()) {
      byte[] d = key.getPrivateKey();
      b64.clear();
      Base64Decoder.encode(d, 0, d.length, b64);
      doc.addValue("d", b64.getText(), 2);
    }

    doc.endObject();

    // The JSON is appended, so callers that want only the key must clear target first, as
    // collectHeaders does.
    target.append(doc.getText());
  }

  /**
   * Parse the JWK JSON object at the reader's current position into the
   * supplied Certificate3. The reader's position is restored afterwards.
   */
  public static void readEcKeyJson(DocumentReader doc, Certificate3 outKey)
  {
    // The reader's path is saved here and restored after the loop so the caller's position is
    // unchanged whatever member the loop stops on.
    TextBuffer3 savedPath = new TextBuffer3(); savedPath.setText(doc.getPath());
    TextBuffer3 b64Buf = new TextBuffer3();
    TextBuffer3 path   = new TextBuffer3();
    
    int index = 1;

    TextBuffer3 name  = new TextBuffer3();
    TextBuffer3 value = new TextBuffer3();

    // Members are addressed by 1-based position: "[1]" first, then "../[2]", "../[3]" and so on,
    // until moveTo finds no further sibling.
    path.setText("[1]");

    for (boolean op = doc.moveTo(path.getText()); op; op = doc.moveTo(path.getText())) {
      index++;

      name.setText(doc.getName());
      value.setText(doc.getValue());

      if (name.equals("kty")) {
        // A "kty" other than "EC" stops parsing, but fields read before it stay set in outKey, and
        // nothing reports the mismatch.
        if (!value.equals("EC"))
          break;

      } else if (name.equals("crv")) {
        // An unrecognised "crv" leaves the curve already in outKey unchanged.
        if (value.equals("P-256")) {
          outKey.setCurve(0);

        } else if (value.equals("P-384")) {
          outKey.setCurve(1);

        } else if (value.equals("P-521")) {
          outKey.setCurve(2);

        } else if (value.equals("secp256k1")) {
          outKey.setCurve(10);
        }

      } else if (name.equals("x")) {
        b64Buf.clear();
        Base64Decoder.decode(value.getText(), b64Buf);
        outKey.setX(b64Buf.getBytes(), 0, b64Buf.length());

      } else if (name.equals("y")) {
        b64Buf.clear();
        Base64Decoder.decode(value.getText(), b64Buf);
        outKey.setY(b64Buf.getBytes(), 0, b64Buf.length());

      } else if (name.equals("d")) {
        b64Buf.clear();
        Base64Decoder.decode(value.getText(), b64Buf);
        outKey.setPrivateKey(b64Buf.getBytes(), 0, b64Buf.length());
      }

      // path of the next sibling member
      path.setText("../[");
      path.append(index);
      path.append(']');
    }

    doc.setPath(savedPath.getText());

    // value and b64Buf can hold the decoded private scalar "d", so both are wiped before
    // returning.
    value.wipe();

    b64Buf.wipe();
  }

  // ── Private static helpers ────────────────────────────────────────────────────

  private static int algorithmIdFromName(String name)
  {
    TextBuffer3 s = new TextBuffer3();
    s.setText(name);

    if (s.matches("RSA1_5"))             return  0;//AlgorithmRSA_1_5
    if (s.matches("RSA-OAEP"))           return  1;//AlgorithmRSA_OAEP
    if (s.matches("RSA-OAEP-256"))       return  2;//AlgorithmRSA_OAEP_256
    if (s.matches("A128KW"))             return  3;//AlgorithmA128KW
    if (s.matches("A192KW"))             return  4;//AlgorithmA192KW
    if (s.matches("A256KW"))             return  5;//AlgorithmA256KW
    if (s.matches("dir"))                return  6;//AlgorithmDir
    if (s.matches("ECDH-ES"))            return  7;//AlgorithmECDH_ES
    if (s.matches("ECDH-ES+A128KW"))     return  8;//AlgorithmECDH_ES_A128KW
    if (s.matches("ECDH-ES+A192KW"))     return  9;//AlgorithmECDH_ES_A192KW
    if (s.matches("ECDH-ES+A256KW"))     return 10;//AlgorithmECDH_ES_A256KW
    if (s.matches("A128GCMKW"))          return 11;//AlgorithmA128GcmKW
    if (s.matches("A192GCMKW"))          return 12;//AlgorithmA192GcmKW
    if (s.matches("A256GCMKW"))          return 13;//AlgorithmA256GcmKW
    if (s.matches("PBES2-HS256+A128KW")) return 14;//AlgorithmPBES2_HS256_A128KW
    if (s.matches("PBES2-HS384+A192KW")) return 15;//AlgorithmPBES2_HS384_A192KW
    if (s.matches("PBES2-HS512+A256KW")) return 16;//AlgorithmPBES2_HS512_A256KW

    return -1;//AlgorithmUnknown
  }

  private static String algorithmNameOf(int id)
  {
    switch(id)
    {
      case 0:  return "RSA1_5";
      case 1:  return "RSA-OAEP";
      case 2:  return "RSA-OAEP-256";
      case 3:  return "A128KW";
      case 4:  return "A192KW";
      case 5:  return "A256KW";
      case 6:  return "dir";
      case 7:  return "ECDH-ES";
      case 8:  return "ECDH-ES+A128KW";
      case 9:  return "ECDH-ES+A192KW";
      case 10: return "ECDH-ES+A256KW";
      case 11: return "A128GCMKW";
      case 12: return "A192GCMKW";
      case 13: return "A256GCMKW";
      case 14: return "PBES2-HS256+A128KW";
      case 15: return "PBES2-HS384+A192KW";
      case 16: return "PBES2-HS512+A256KW";
      default: return "";
    }
  }

  private static int encryptionIdFromName(String name)
  {
    TextBuffer3 s = new TextBuffer3();
    s.setText(name);

    if (s.matches("A128CBC-HS256")) return 0;//EncryptionAES_128_CBC_HMAC_SHA_256
    if (s.matches("A192CBC-HS384")) return 1;//EncryptionAES_192_CBC_HMAC_SHA_384
    if (s.matches("A256CBC-HS512")) return 2;//EncryptionAES_256_CBC_HMAC_SHA_512
    if (s.matches("A128GCM"))       return 3;//EncryptionAES_128_GCM
    if (s.matches("A192GCM"))       return 4;//EncryptionAES_192_GCM
    if (s.matches("A256GCM"))       return 5;//EncryptionAES_256_GCM

    return -1;//EncryptionUnknown
  }

  private static String encryptionNameOf(int id)
  {
    switch(id)
    {
      case 0:  return "A128CBC-HS256";
      case 1:  return "A192CBC-HS384";
      case 2:  return "A256CBC-HS512";
      case 3:  return "A128GCM";
      case 4:  return "A192GCM";
      case 5:  return "A256GCM";
      default: return "";
    }
  }

  private static void encodeBase64Into(String value, TextBuffer3 target)
  {
    target.setText(value);

    // Only the exact prefixes "[b64]" and "[B64]" trigger decoding; any other value, including
    // mixed case, is stored as its text unchanged.
    if (target.startsWith("[b64]") || target.startsWith("[B64]")) {
      TextBuffer3 buffer = new TextBuffer3();
      // substring(5) drops the five-character prefix; for "[b64]aGk=" the decoder is given "aGk=".
      buffer.setText(target.substring(5));//Strip the prefix, then decode and assign back to target.
      target.clear();
      Base64Decoder.decode(buffer.getText(), target);
    }
  }


  @Override
  public void reset()
  {
    super.reset();
    compression.clear();
    partyU.clear();
    partyV.clear();
    ephemeralKey.reset();
    p2sSalt.clear();
    p2c       = 0;
    // Zero is a real id for both 'alg' (RSA1_5) and 'enc' (A128CBC-HS256), so a reset header still
    // emits both names; -1 is the only "unknown" value.
    algorithmId  = 0;
    encryptionId = 0;
    keySize   = 0;
  }
}
