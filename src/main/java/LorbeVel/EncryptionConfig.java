package LorbeVel;

/**
 * Wraps an encryption engine that is reset to default settings on creation.
 *
 */
public class EncryptionConfig implements ErrorCallback
{
  /**
   * the encryption engine
   */
  private EncryptionEngine engine;
  
  /**
   * Encryption listener to send messages to
   */
  private EncryptionListener listener;
  
  public EncryptionConfig()
  {
    this(null);
  }
  
  public EncryptionConfig(EncryptionListener caller)
  {
    this(caller, null);
  }
  
  public EncryptionConfig(EncryptionListener caller, Object engineOwner)
  {
    this.engine = null;
    
    this.listener = null;
    this.listener = caller;
    try
    {
      // The engine reports back through this object. When no owner is given, this wrapper is the
      // owner.
      this.engine = new EncryptionEngine(this, engineOwner == null ? this : engineOwner);
      // The flag stays raised through the whole reset sequence and is lowered after it, even when
      // a setter throws.
      this.engine.loadingProperties = true;
      this.engine.setUseHex(false);
      this.engine.setInputFile("");
      this.engine.setOverwrite(false);
      this.engine.setOutputFile("");
      this.engine.setInputMessage("");
      this.engine.setKeyPassword("");
      this.engine.setSalt("");
      // 3DES is the only non-empty default. Every other string and byte setting is cleared.
      this.engine.setAlgorithm("3DES");
      this.engine.setInitializationVector("");
      this.engine.setKey("");
      this.engine.setKeySize(0);
      this.engine.setCertStore("");
      this.engine.setCertStorePassword("");
      this.engine.setCertStoreType("");
      this.engine.setCertSubject("");
      this.engine.setRecipientCertStore("");
      this.engine.setRecipientCertStorePassword("");
      this.engine.setRecipientCertStoreType("");
      this.engine.setRecipientCertSubject("");
      this.engine.setSignerCertStore("");
      this.engine.setSignerCertStorePassword("");
      this.engine.setSignerCertStoreType("");
      this.engine.setDetachedSignature(false);
      this.engine.setSignerCertSubject("");
      this.engine.setHashAlgorithm("");
      this.engine.setSignatureAlgorithm("");
      this.engine.setPublicKey("");
      this.engine.setPrivateKey("");
      this.engine.setKeyFormat("");
      this.engine.setEncoding("");
      this.engine.setCompress(false);
      this.engine.setKeyBytes(new byte[0]);
      this.engine.setPassphrase("");
      this.engine.setAsciiArmor(false);
      this.engine.setCipherMode("");
      this.engine.setPaddingMode("");
      this.engine.setOutputEncoding("");
      this.engine.setIncludeHeader(false);
      this.engine.setHeaderText("");
      this.engine.setComment("");
      this.engine.setVersionString("");
      this.engine.setDelimiter("");
      this.engine.setConfigString("");
    }
    catch (SshException e) {}
    this.engine.loadingProperties = false;
  }
  
  /**
   * Checked SshException is rethrown unchecked as RuntimeCryptoException.
   */
  public String encrypt(String unencrypted)
  {
    try
    {
      return this.engine.encrypt(unencrypted);
    }
    catch (SshException e)
    {
      throw new RuntimeCryptoException(e);
    }
  }
  
  @Override
  public void report(int type, String message)
  {
    if (this.listener != null) {
      this.listener.report(type, message);
    }
  }
}
