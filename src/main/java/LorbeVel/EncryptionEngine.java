package LorbeVel;

/**
 * The settings of an encryption component (algorithm, key, input and output, certificate stores,
 * encodings), kept by name (see SettingsEngine); encrypt passes a "Name=Value" or "Name" setting
 * text on to config. Errors reported go to the component's ErrorCallback.
 */
class EncryptionEngine extends SettingsEngine {

  /** Set while the component loads its defaults. */
  boolean loadingProperties;

  private final ErrorCallback callback;

  public EncryptionEngine(ErrorCallback callback, Object owner) {
    super(callback, owner);
    this.callback = callback;
  }

  /** Applies ("Name=Value") or reads ("Name") a setting. */
  public String encrypt(String setting) throws SshException {
    return config(setting);
  }

  @Override
  public void onError(int code, String description) {
    if (callback != null) {
      callback.report(code, description);
    }
  }

  public void setUseHex(boolean value) throws SshException {
    set("UseHex", value);
  }

  public void setInputFile(String value) throws SshException {
    set("InputFile", value);
  }

  public void setOverwrite(boolean value) throws SshException {
    set("Overwrite", value);
  }

  public void setOutputFile(String value) throws SshException {
    set("OutputFile", value);
  }

  public void setInputMessage(String value) throws SshException {
    set("InputMessage", value);
  }

  public void setKeyPassword(String value) throws SshException {
    set("KeyPassword", value);
  }

  public void setSalt(String value) throws SshException {
    set("Salt", value);
  }

  public void setAlgorithm(String value) throws SshException {
    set("Algorithm", value);
  }

  public void setInitializationVector(String value) throws SshException {
    set("InitializationVector", value);
  }

  public void setKey(String value) throws SshException {
    set("Key", value);
  }

  public void setKeySize(int value) throws SshException {
    set("KeySize", value);
  }

  public void setCertStore(String value) throws SshException {
    set("CertStore", value);
  }

  public void setCertStorePassword(String value) throws SshException {
    set("CertStorePassword", value);
  }

  public void setCertStoreType(String value) throws SshException {
    set("CertStoreType", value);
  }

  public void setCertSubject(String value) throws SshException {
    set("CertSubject", value);
  }

  public void setRecipientCertStore(String value) throws SshException {
    set("RecipientCertStore", value);
  }

  public void setRecipientCertStorePassword(String value) throws SshException {
    set("RecipientCertStorePassword", value);
  }

  public void setRecipientCertStoreType(String value) throws SshException {
    set("RecipientCertStoreType", value);
  }

  public void setRecipientCertSubject(String value) throws SshException {
    set("RecipientCertSubject", value);
  }

  public void setSignerCertStore(String value) throws SshException {
    set("SignerCertStore", value);
  }

  public void setSignerCertStorePassword(String value) throws SshException {
    set("SignerCertStorePassword", value);
  }

  public void setSignerCertStoreType(String value) throws SshException {
    set("SignerCertStoreType", value);
  }

  public void setDetachedSignature(boolean value) throws SshException {
    set("DetachedSignature", value);
  }

  public void setSignerCertSubject(String value) throws SshException {
    set("SignerCertSubject", value);
  }

  public void setHashAlgorithm(String value) throws SshException {
    set("HashAlgorithm", value);
  }

  public void setSignatureAlgorithm(String value) throws SshException {
    set("SignatureAlgorithm", value);
  }

  public void setPublicKey(String value) throws SshException {
    set("PublicKey", value);
  }

  public void setPrivateKey(String value) throws SshException {
    set("PrivateKey", value);
  }

  public void setKeyFormat(String value) throws SshException {
    set("KeyFormat", value);
  }

  public void setEncoding(String value) throws SshException {
    set("Encoding", value);
  }

  public void setCompress(boolean value) throws SshException {
    set("Compress", value);
  }

  public void setKeyBytes(byte[] value) throws SshException {
    set("KeyBytes", ByteUtil.toHex(value));
  }

  public void setPassphrase(String value) throws SshException {
    set("Passphrase", value);
  }

  public void setAsciiArmor(boolean value) throws SshException {
    set("AsciiArmor", value);
  }

  public void setCipherMode(String value) throws SshException {
    set("CipherMode", value);
  }

  public void setPaddingMode(String value) throws SshException {
    set("PaddingMode", value);
  }

  public void setOutputEncoding(String value) throws SshException {
    set("OutputEncoding", value);
  }

  public void setIncludeHeader(boolean value) throws SshException {
    set("IncludeHeader", value);
  }

  public void setHeaderText(String value) throws SshException {
    set("HeaderText", value);
  }

  public void setComment(String value) throws SshException {
    set("Comment", value);
  }

  public void setVersionString(String value) throws SshException {
    set("VersionString", value);
  }

  public void setDelimiter(String value) throws SshException {
    set("Delimiter", value);
  }

  public void setConfigString(String value) throws SshException {
    set("ConfigString", value);
  }
}
