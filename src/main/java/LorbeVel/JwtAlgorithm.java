package LorbeVel;

import java.util.Vector;

/**
 * JWT "alg" header. It holds the algorithm as an int code and a flag set that chooses which
 * certificate headers to add.
 */
class JwtAlgorithm extends JoseHeader
{
  /** The signature algorithm. */
  private int algorithmCode;

  /** Any flags to include the certificates at the top level header. */
  private int flags;

  private TextBuffer3 json = new TextBuffer3();

  /**
   * Default constructor.
   */
  public JwtAlgorithm()
  {
    // Starts with code 0, which maps to HS256, and no flags.
    this.reset();
  }

  // getters/setters
  public int getAlgorithmCode()
  {
    return this.algorithmCode;
  }

  public void setAlgorithmCode(int anAlgorithmCode)
  {
    this.algorithmCode = anAlgorithmCode;
  }

  public String getAlgorithmName()
  {
    return algorithmNameOf(this.algorithmCode);
  }

  public void setAlgorithmName(String aAlgName)
  {
    // An unrecognised name stores -1, so isUnknown() becomes true and getAlgorithmName() returns
    // "".
    this.algorithmCode = algorithmCodeOf(aAlgName);
  }

  @Override
  public void reset()
  {
    super.reset();

    this.algorithmCode = 0;
    this.flags = 0;
    this.json.clear();
  }
  public boolean isHmac()
  {
    // Codes 0–2 are HS256, HS384 and HS512. Codes 3–5 and 9–11 are RS and PS. Codes 6–8 and 12 are
    // ES. 99 is none.
    return this.algorithmCode == 0 || this.algorithmCode == 1 ||
           this.algorithmCode == 2;
  }

  public boolean isRsa()
  {
    return this.algorithmCode == 3 || this.algorithmCode == 4 ||
           this.algorithmCode == 5 || this.algorithmCode == 9 ||
           this.algorithmCode == 10 || this.algorithmCode == 11;
  }
  
  public boolean isEcdsa()
  {
    return this.algorithmCode == 6 || this.algorithmCode == 7 ||
           this.algorithmCode == 8 || this.algorithmCode == 12;
  }
  
  public boolean isNone()
  {
    return this.algorithmCode == 99;
  }
  
  public boolean isUnknown()
  {
    return this.algorithmCode == -1;
  }
  
  public void setJson(String aJson)
  {
    this.json.setText(aJson);
  }

  public String getJson()
  {
    return this.json.getText();
  }

  public void setFlags(int aFlags)
  {
    this.flags = aFlags;
  }

  public int getFlags()
  {
    return this.flags;
  }

  public boolean hasX5c()
  {
    // Flag bits: 1 is x5c, 2 is x5t, 4 is x5t#S256 and 8 is jwk. Flags 5 requests x5c and
    // x5t#S256.
    return (this.flags & 1) != 0;
  }

  public boolean hasX5t()
  {
    return (this.flags & 2) != 0;
  }

  public boolean hasX5tS256()
  {
    return (this.flags & 4) != 0;
  }

  public boolean hasJwk()
  {
    return (this.flags & 8) != 0;
  }

  @Override
  protected void collectHeaders(Vector anHeaders)
  {
    addEntry(anHeaders, "alg", this.getAlgorithmName(), 2);

    // see if we'll include any of the certificates in the header
    if (this.getFlags() != 0 && (this.isEcdsa() || this.isRsa())) {
      // A certificate header needs an X.509 certificate, not a bare key.
      if ((this.hasX5c() || this.hasX5t() || this.hasX5tS256()) &&
          (this.payload.getX509() == null ||
           StringUtil.isBlank(this.payload.getCertificateData()))) {
        throw new SshException(205,
            "Certificate must be set to an X.509 certificate for the specified IncludeCertificateFormat.");
      }

      // Certificates are cleared first, so repeated calls do not add the same chain twice.
      this.clearCertificates();

      // load the certificate chain
      java.util.Vector certs = new java.util.Vector();
      CertUtil.collectCertificates(this.payload, CertUtil.parseChain(this.json.getText()), certs);
      for (int i = 0; i < certs.size(); i++) {
        Certificate2 cert = (Certificate2)certs.get(i);
        this.addCertificate(StringUtil.toBase64(cert.getEncoded()));
      }
    }

    StringList2 certs = this.getCertificates();
    if (this.hasX5c() && (this.isRsa() || this.isEcdsa())) {
      TextBuffer3 tmp = new TextBuffer3();
      writeCertificateArray(certs, tmp);
      this.setX5c(tmp.getText());
    }

    // Uses the first certificate only. With x5t set on an HMAC algorithm and an empty list, this
    // fails.
    if (this.hasX5t()) {
      // Set the x5t (Thumbprint) header.
      Certificate2 c = new Certificate2(7,
                                                   certs.get(0), "", "*");
      this.setX5tEncoded(c.getThumbprint());
    }

    if (this.hasX5tS256()) {
      // Set the x5t#S256 (SHA-256 Thumbprint) header.
      Certificate2 c = new Certificate2(7,
                                                   certs.get(0), "", "*");
      this.setX5tS256Encoded(c.getSha256Thumbprint());
    }

    // The jwk flag always throws, and only after the other headers have been set.
    if (this.hasJwk()) {
      throw new SshException(206,
          "JWK is not yet implemented for IncludeCertificateFormat.");
    }
  }

  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    JwtAlgorithm copy = (JwtAlgorithm) super.clone();
    copy.json = TextBuffer3.copyOf(json);
    return copy;
  }

  private static int algorithmCodeOf(String aAlgorithmName)
  {
    TextBuffer3 algTextBuffer = new TextBuffer3();
	  algTextBuffer.setText(aAlgorithmName);

    // Names are matched in order. The match semantics of TextBuffer3 decide whether ES256K is
    // reached after ES256.
    if (algTextBuffer.matches("HS256")) {
	    return 0;
	  }
	  else if (algTextBuffer.matches("HS384")) {
	    return 1;
	  }
	  else if (algTextBuffer.matches("HS512")) {
	    return 2;
	  }
	  else if (algTextBuffer.matches("RS256")) {
	    return 3;
	  }
	  else if (algTextBuffer.matches("RS384")) {
	    return 4;
	  }
	  else if (algTextBuffer.matches("RS512")) {
	    return 5;
	  }
	  else if (algTextBuffer.matches("ES256")) {
	    return 6;
	  }
	  else if (algTextBuffer.matches("ES384")) {
	    return 7;
	  }
	  else if (algTextBuffer.matches("ES512")) {
	    return 8;
	  }
	  else if (algTextBuffer.matches("PS256")) {
	    return 9;
	  }
	  else if (algTextBuffer.matches("PS384")) {
	    return 10;
	  }
	  else if (algTextBuffer.matches("PS512")) {
	    return 11;
	  }
	  else if (algTextBuffer.matches("none")) {
	    return 99;
	  }
	  else if (algTextBuffer.matches("ES256K")) {
	    return 12;
	  }
	  else {
	    return -1;
	  }	  
  }
  
  private static String algorithmNameOf(int anAlgorithmCode)
  {
    // Inverse of algorithmCodeOf. Unknown codes, including -1, give an empty string.
    switch (anAlgorithmCode) {
		  case 0 :
			  return "HS256";
		  case 1 :
			  return "HS384";
		  case 2 :
			  return "HS512";
		  case 3 :
			  return "RS256";
		  case 4 :
			  return "RS384";
		  case 5 :
			  return "RS512";
		  case 6 :
			  return "ES256";
		  case 7 :
			  return "ES384";
		  case 8 :
			  return "ES512";
		  case 9 :
			  return "PS256";
		  case 10 :
			  return "PS384";
		  case 11 :
			  return "PS512";
		  case 12 :
			  return "ES256K";
		  case 99 :
			  return "none";
		  default :
			  return "";
	  }
  }
}
