package LorbeVel;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An SSH2 client.
 */
public class SshClient extends SshConnection {

  //////////////////////////////// Private Instance Variables ////////////////////////////////

  private static final byte[] sentinelBytes = {(byte) 0x2a};

  private Certificate2 knownHostKey = null;
  private boolean acceptAnyServerCert = false;
  private String acceptServerHostKeyFingerprint = "";
  private String serverCAKey = "";
  private String signedSshCert = "";
  private String userName = "";
  private String password = "";
  private Certificate2 serverHostKey = null;
  private String passwordPrompt = "";
  private int authType = 2;
  private boolean useNone = true;
  private boolean doNotRepeatAuthMethods = true;
  private String kerberosRealm = null;
  private boolean kerberosDelegation = true;
  private boolean allowRejectedSignature = false;
  private int gssapiMechanisms = 0;
  private String kerberosModuleOptions = null;
  private String kerberosKdc = null;
  private boolean autoSetKerberosProps = false;
  private int autoReconnect = 0;
  private int maxRetryCount = 0;
  private int retryInterval = 5;
  private int fingerprintEncoding = 0;
  private String fingerprintHashAlgorithm = "SHA256";
  private Certificate2 currentHostKey = null;
  private long nextReconnectTime = 0;
  private int retryCount = 0;
  private boolean reconnecting = false;
  private boolean reconnectInProgress = false;
  private int enablePageantAuth = 0;
  private boolean fallbackKeyboardAuth = false;
  private boolean waitForChannelClose = true;
  private boolean waitForServerDisconnect = false;
  private boolean tryAllAuthMethods = false;
  private boolean fallbackPasswordAuth = false;
  private byte[] kerberosToken = null;
  private byte[] serverGssToken = null;
  private byte[] pqSharedSecret = null; // Shared secret decapsulated from the server's ML-KEM ciphertext.
  private KerberosContext2 kerberosContext = null;
  private ProgressListener2 promptListener = null;
  private SshClientListener eventListener = null;
  protected boolean loggingOff = false;

  //////////////////////////////// Constructors ////////////////////////////////

  public SshClient(Object listener, Object peer) {
    super(listener, null, peer);
    if (listener instanceof SshClientListener)
      eventListener = (SshClientListener) listener;
    if (listener instanceof ProgressListener2)
      promptListener = (ProgressListener2) listener;
    reset();
  }

  //////////////////////////////// Private/Protected Methods ////////////////////////////////

  private void reset() {
    knownHostKey = null;
    acceptAnyServerCert = false;
    acceptServerHostKeyFingerprint = "";
    serverCAKey = "";
    signedSshCert = "";
    userName = "";
    password = "";
    serverHostKey = null;
    passwordPrompt = "";
    authType = 2;
    useNone = true;
    doNotRepeatAuthMethods = true;
    kerberosRealm = null;
    kerberosDelegation = true;
    allowRejectedSignature = false;
    gssapiMechanisms = 0;
    kerberosModuleOptions = null;
    kerberosKdc = null;
    autoSetKerberosProps = false;
    autoReconnect = 0;
    maxRetryCount = 0;
    retryInterval = 5;
    nextReconnectTime = 0;
    retryCount = 0;
    reconnecting = false;
    reconnectInProgress = false;

    setClientVersionString("SSH-2.0-DemoLib 2024");
    preferredDhGroupBits = 2048;
  }

  //////////////////////////////// Public Methods ////////////////////////////////

  @Override
  public void setListener(Object listener) {
    if (listener instanceof SshClientListener)
      eventListener = (SshClientListener) listener;
    if (listener instanceof ProgressListener2)
      promptListener = (ProgressListener2) listener;
    super.setListener(listener);
  }

  //////////////////////////////// Accessor Methods ////////////////////////////////

  /**
   * Whether the client reconnects after the connection is lost.
   *
   * @return Whether auto reconnection is active.
   */
  public int getAutoReconnect() {
    return this.autoReconnect;
  }

  /**
   * The maximum number of reconnection attempts.
   *
   * @return The maximum number of retries.
   */
  public int getMaxRetryCount() {
    return this.maxRetryCount;
  }

  /**
   * The interval, in seconds, between reconnection attempts.
   *
   * @return The retry interval.
   */
  public int getRetryInterval() {
    return this.retryInterval;
  }

  /**
   * Whether to accept any server host key.
   *
   * @return Whether any server host key is accepted.
   */
  public boolean isAcceptAnyServerCert() {
    return this.acceptAnyServerCert;
  }

  /**
   * The user name used when authenticating with the SSH host.
   *
   * @return The user's name.
   */
  public String getUserName() {
    return this.userName;
  }

  /**
   * The password used when authenticating with the SSH host.
   *
   * @return The user's password.
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * The user's authentication mechanism.
   *
   * @return The user's authentication mechanism.
   */
  public int getAuthType() {
    return this.authType;
  }

  /**
   * GSSAPI authentication mechanisms.
   *
   * @return GSSAPI authentication mechanisms.
   */
  public int getGssapiMechanisms() {
    return this.gssapiMechanisms;
  }

  /**
   * The trusted Certificate Authority key, as "algorithm base64-key comment".
   *
   * @return The trusted CA key.
   */
  public String getServerCAKey() {
    return this.serverCAKey;
  }

  /**
   * Whether the client reconnects after the connection is lost.
   *
   * @param value Whether auto reconnection is active.
   */
  public void setAutoReconnect(int value) {
    this.autoReconnect = value;
  }

  /**
   * Whether to accept any server host key.
   *
   * @param value Whether any server host key is accepted.
   */
  public void setAcceptAnyServerCert(boolean value) {
    this.acceptAnyServerCert = value;
  }

  /**
   * The user name used when authenticating with the SSH host.
   *
   * @param value The user's name.
   */
  public void setUserName(String value) {
    this.userName = value;
  }

  /**
   * The password used when authenticating with the SSH host.
   *
   * @param value The user's password.
   */
  public void setPassword(String value) {
    this.password = value;
  }

  /**
   * The user's authentication mechanism.
   *
   * @param value The user's authentication mechanism.
   */
  public void setAuthType(int value) {
    this.authType = value;
  }

  /**
   * GSSAPI authentication mechanisms.
   *
   * @param value GSSAPI authentication mechanisms.
   */
  public void setGssapiMechanisms(int value) {
    this.gssapiMechanisms = value;
  }

  /**
   * The trusted Certificate Authority key, as "algorithm base64-key comment".
   * Setting a key also puts the "" host key algorithm first in the host key algorithm list.
   *
   * @param value The trusted CA key.
   */
  public void setServerCAKey(String value) {
    this.serverCAKey = value;
    String[] curAlgs = getHostKeyAlgorithms();
    Vector<Object> algs = new Vector<Object>();
    if (!StringUtil.isNullOrEmpty(value))
      algs.add("");
    for (int i = 0; i < curAlgs.length; i++)
      if (!curAlgs[i].equalsIgnoreCase(""))
        algs.add(curAlgs[i]);
    String[] newAlgs = new String[algs.size()];
    for (int i = 0; i < algs.size(); i++)
      newAlgs[i] = (String) algs.get(i);
    setHostKeyAlgorithms(newAlgs);
  }

  public void setFingerprintHashAlgorithm(String value) {
    this.fingerprintHashAlgorithm = value;
  }

  public String getFingerprintHashAlgorithm() {
    return this.fingerprintHashAlgorithm;
  }

  //////////////////////////////// Event Firing Methods ////////////////////////////////

  @Override
  public void onDisconnect() {
    super.onDisconnect();
    reset();
  }

  protected void onReconnected() {
  }

  protected void onReconnectFailed(int statusCode, String statusDescription, int currentRetryCount, int retryCountLeft) {
  }

  //////////////////////////////// Transport dependent handlers ////////////////////////////////

  protected void attemptReconnect() {
    if (isConnected()) // already connected
      return;

    boolean[] cancel = new boolean[1];
    cancel[0] = false;
    onKeyExchangeProgress(getRemoteHost(), getRemotePort(), retryCount + 1, (getMaxRetryCount() <= 0) ? -1 : (getMaxRetryCount() - retryCount - 1), getMaxRetryCount(), getRetryInterval(), 0, 0, cancel);
    if (cancel[0]) {
      reconnecting = false;
      return;
    }

    synchronized (connectionLock) {
      try {
        // Reconnect
        setConnected(true);
        if (isConnected()) {
          retryCount = 0;
          onReconnected();
        }
      } catch (Exception e) {
        if (!isConnected()) {
          onStatus(SshException.codeOf(e), SshException.describe(e));
          onReconnectFailed(SshException.codeOf(e), SshException.describe(e), retryCount + 1, (getMaxRetryCount() <= 0) ? -1 : (getMaxRetryCount() - retryCount - 1));
        }
        throw new SshException(e);
      }
    }
  }

  /**
   * Reconnects if the retry limit and the retry interval allow it.
   */
  protected void scheduleReconnect() {
    if (reconnectInProgress)
      return;

    // Check to see if it's time to reconnect.
    if ((getMaxRetryCount() > 0) && (retryCount >= getMaxRetryCount()))
      return;
    if (System.currentTimeMillis() < nextReconnectTime)
      return;

    try {
      reconnectInProgress = true;
      attemptReconnect();
      retryCount = 0;
    } catch (Exception ex) {
      retryCount++;
      if ((ex instanceof SshException) && (((SshException) ex).getErrorCode() == 301)) {
        reconnecting = false;
        retryCount = 0;
      }
    } finally {
      if (reconnecting && (getMaxRetryCount() > 0) && (retryCount >= getMaxRetryCount())) {
        // We've reached the maximum number of reconnect attempts. Stop trying.
        reconnecting = false;
        if (!isConnected())
          onStatus(1037, "Reconnection attempts stopped. MaxRetryCount reached.");
      }
      nextReconnectTime = System.currentTimeMillis() + (retryInterval * 1000);
      reconnectInProgress = false;
    }
  }

  @Override
  void connectOnce(int timeout) throws SshException {
    Exception rex = null;
    try {
      super.connectOnce(timeout);
    } catch (Exception ex) {
      rex = ex;
    }

    if (!reconnectInProgress && reconnecting && (getAutoReconnect() > 0)) {
      if (rex != null) {
        onStatus(SshException.codeOf(rex), SshException.describe(rex));
        cleanup();
      }

      synchronized (connectionLock) {
        scheduleReconnect();
      }
    } else
      if (rex != null)
        throw new SshException(rex);
  }

  //////////////////////////////// Inherited Methods ////////////////////////////////

  @Override
  protected String applyOption(ParameterToken option) {
    if (option.nameEquals("UseNone")) {
      if (option.isValueless())
        return "" + useNone;
      useNone = option.asBoolean();
    } else if (option.nameEquals("AcceptAnyServerCert") || option.nameEquals("SSHAcceptAnyServerHostKey")) {
      if (option.isValueless())
        return "" + isAcceptAnyServerCert();
      setAcceptAnyServerCert(option.asBoolean());
    } else if (option.nameEquals("SSHAcceptServerHostKeyFingerPrint")) {
      if (option.isValueless())
        return acceptServerHostKeyFingerprint;
      acceptServerHostKeyFingerprint = option.getValue();
    } else if (option.nameEquals("SSHAcceptServerCAKey")) {
      if (option.isValueless())
        return getServerCAKey();
      setServerCAKey(option.getValue());
    } else if (option.nameEquals("DoNotRepeatAuthMethods")) {
      if (option.isValueless())
        return "" + doNotRepeatAuthMethods;
      doNotRepeatAuthMethods = option.asBoolean();
    } else if (option.nameEquals("ClientSSHVersion") || option.nameEquals("ClientSSHVersionString")) {
      if (option.isValueless())
        return getClientVersionString();
      setClientVersionString(option.getValue());
    } else if ((option.nameEquals("ServerSSHVersion") || option.nameEquals("ServerSSHVersionString")) && option.isValueless())
      return getServerVersion();
    else if (option.nameEquals("KerberosRealm")) {
      if (option.isValueless())
        return this.kerberosRealm;
      this.kerberosRealm = option.getRawValue();
    } else if (option.nameEquals("KerberosModuleOptions")) {
      if (option.isValueless())
        return this.kerberosModuleOptions;
      this.kerberosModuleOptions = option.getValue();
    } else if (option.nameEquals("KerberosKDC")) {
      if (option.isValueless())
        return this.kerberosKdc;
      this.kerberosKdc = option.getValue();
    } else if (option.nameEquals("AutoSetKerberosProps")) {
      if (option.isValueless())
        return "" + this.autoSetKerberosProps;
      this.autoSetKerberosProps = option.asBoolean();
    } else if (option.nameEquals("KerberosDelegation")) {
      if (option.isValueless())
        return "" + this.kerberosDelegation;
      this.kerberosDelegation = option.asBoolean();
    } else if (option.nameEquals("GSSAPIMechanisms")) {
      if (option.isValueless())
        return "" + this.getGssapiMechanisms();
      this.setGssapiMechanisms(option.asInt());
    } else if (option.nameEquals("PreferredDHGroupBits")) {
      if (option.isValueless())
        return "" + this.preferredDhGroupBits;
      this.preferredDhGroupBits = SshAlgorithms.sanitizeDhKeySize(option.asInt());
    } else if (option.nameEquals("MaxDHGroupBits")) {
      if (option.isValueless())
        return "" + this.maxDhGroupBits;
      this.maxDhGroupBits = SshAlgorithms.sanitizeDhKeySizeMax(option.asInt());
    } else if (option.nameEquals("AllowRejectedSignature")) {
      if (option.isValueless())
        return "" + this.allowRejectedSignature;
      this.allowRejectedSignature = option.asBoolean();
    } else if (option.nameEquals("UpdateTerminalSize") && !option.isValueless()) {
      String[] values = StringUtil.split(option.getValue(), ",");
      if (values.length == 4) {
        SshChannel channel = findChannel(values[0]);
        int cols = (int) StringUtil.parseLong(values[1]);
        int rows = (int) StringUtil.parseLong(values[2]);
        boolean pixels = compareStrings(values[3], "true") == 0;

        resizeTerminal(channel, cols, rows, pixels);
      }
    } else if (option.nameEquals("SignedSSHCert")) {
      if (option.isValueless())
        return "" + this.signedSshCert;
      this.signedSshCert = option.getValue();
    } else if (option.nameEquals("SSHPubKeyAuthSigAlgorithms")) {
      if (option.isValueless())
        return getPubKeyAuthSigAlgorithms();
      setPubKeyAuthSigAlgorithms(option.getValue());
    } else if (option.nameEquals("PasswordPrompt")) {
      if (option.isValueless())
        return this.passwordPrompt;
      this.passwordPrompt = option.getValue();
    } else if (option.nameEquals("AutoReconnect")) {
      if (option.isValueless())
        return "" + this.autoReconnect;
      this.autoReconnect = option.asInt();
    } else if (option.nameEquals("MaxRetryCount")) {
      if (option.isValueless())
        return "" + this.maxRetryCount;
      this.maxRetryCount = option.asInt();
    } else if (option.nameEquals("RetryInterval")) {
      if (option.isValueless())
        return "" + this.retryInterval;
      this.retryInterval = option.asInt();
    } else if (option.nameEquals("SSHFingerprintHashAlgorithm")) {
      if (option.isValueless())
        return this.getFingerprintHashAlgorithm();
      this.setFingerprintHashAlgorithm(option.getValue());
    } else if (option.nameEquals("SSHFingerprintEncoding")) {
      if (option.isValueless())
        return "" + this.fingerprintEncoding;
      this.fingerprintEncoding = option.asInt();
    } else if (option.nameEquals("EnablePageantAuth")) {
      if (option.isValueless())
        return "" + this.enablePageantAuth;
      this.enablePageantAuth = option.asInt();
    } else if (option.nameEquals("FallbackKeyboardAuth")) {
      if (option.isValueless())
        return "" + this.fallbackKeyboardAuth;
      this.fallbackKeyboardAuth = option.asBoolean();
    } else if (option.nameEquals("FallbackPasswordAuth")) {
      if (option.isValueless())
        return "" + this.fallbackPasswordAuth;
      this.fallbackPasswordAuth = option.asBoolean();
    } else if (option.nameEquals("WaitForServerDisconnect")) {
      if (option.isValueless())
        return "" + this.waitForServerDisconnect;
      this.waitForServerDisconnect = option.asBoolean();
    } else if (option.nameEquals("WaitForChannelClose")) {
      if (option.isValueless())
        return "" + this.waitForChannelClose;
      this.waitForChannelClose = option.asBoolean();
    } else if (option.nameEquals("TryAllAvailableAuthMethods")) {
      if (option.isValueless())
        return "" + this.tryAllAuthMethods;
      this.tryAllAuthMethods = option.asBoolean();
    } else if (option.nameEquals("SSHFingerPrintMD5") && option.isValueless()) {
      if (currentHostKey != null) {
        return (fingerprintEncoding == 0) ? currentHostKey.getFingerprint("") : StringUtil.toBase64(StringUtil.hexToBytes(currentHostKey.getFingerprint("")
          .replace(":", "")));
      }
    } else if (option.nameEquals("SSHFingerPrintSHA1") && option.isValueless()) {
      if (currentHostKey != null) {
        return (fingerprintEncoding == 0) ? currentHostKey.getFingerprint("SHA1") : StringUtil.toBase64(StringUtil.hexToBytes(currentHostKey.getFingerprint("SHA1").replace(":", "")));
      }
    } else if (option.nameEquals("SSHFingerPrintSHA256") && option.isValueless()) {
      if (currentHostKey != null) {
        return (fingerprintEncoding == 0) ? currentHostKey.getFingerprint("SHA256") : StringUtil.toBase64(StringUtil.hexToBytes(currentHostKey.getFingerprint("SHA256").replace(":", "")));
      }
    } else if (option.nameEquals("SendExtInfoC")) {
      if (option.isValueless())
        return "" + this.sendExtInfo;
      sendExtInfo = option.asBoolean();
    } else
      return super.applyOption(option);
    return "";
  }

  @Override
  public void setConnected(boolean state) {
    synchronized (connectionLock) {
      if (state) {
        if (isConnected())
          throw new SshException(104, "Already connected. If you want to reconnect, close the current connection first.");
        try {
          doConnect();
          reconnecting = true; // enable reconnection in case of network error or connection lost
        } catch (Exception ex) {
          super.setConnected(false);
          if (ex instanceof SshException)
            throw new SshException(ex);
          throw new SshException(ex, 1036, "SSH connection failed: " + SshException.describe(ex));
        }
      } else {
        if (isConnected()) {
          prepareLogoff();

          reconnecting = false;
          loggingOff = true;
          try {
            Hashtable schannels = getChannels();
            ElementIterator ei = CommonUtil.keyIterator(schannels);
            while (ei.moveNext()) {
              String key = (String) ei.getCurrent();
              try {
                ((SshChannel) CommonUtil.mapGet(schannels, key)).close();
              } catch (Exception ignored) {
              }
            }
            sendDisconnect(11, "logoff");
            boolean sleep = asyncMode && (this.waitForChannelClose || this.waitForServerDisconnect);
            try {
              if (sleep)
                stopBackgroundProcessing();
              if (this.waitForChannelClose) {
                while (isConnected() && (CommonUtil.mapSize(schannels) > 0))
                  processIncoming();
              }
            } finally {
              schannels.clear();
              if (this.waitForServerDisconnect) {
                while (isConnected())
                  processIncoming();
              } else
                super.setConnected(false);
              if (sleep)
                startBackgroundProcessing();
            }
          } finally {
            loggingOff = false;
          }
        }
      }
    }
  }

  private void prepareLogoff() {
  }

  //////////////////////////////// Class Methods ////////////////////////////////

  @Override
  protected void doConnect() {
    cleanup();

    //reset the public host key
    serverHostKey = null;
    setAcceptAnyServerCert(this.acceptAnyHostKey);
    setSynchronous(true);
    super.initTransport(true, true);
    super.doConnect();

    authenticate("ssh-connection");
    startBackgroundProcessing();
  }

  public void logoff() {
    onAuthProgress(1, "Starting SSH client logoff", "Info");
    setConnected(false);
  }

  @Override
  protected void applyDefaultPort() {
    setRemotePort(22);
  }

  @Override
  protected String negotiateAlgorithm(String[] clientAlgorithms, String[] serverAlgorithms) {
    return chooseAlgorithm(clientAlgorithms, serverAlgorithms);
  }

  @Override
  public void setDhPrime(BigInteger value) {
    dhClientPublic = value;
  }
  public void setDhPublicValue(BigInteger value) {
    dhServerPublic = value;
  }

  public void setExchangeHash(byte[] value) {
    clientEcPublic = value;
  }
  public void setPeerValue(byte[] value) {
    peerEcPublic = value;
  }

  @Override
  public void computeSharedSecret() {
    if (SshAlgorithms.isEcdhOrCurve25519(kexAlgorithm) || SshAlgorithms.isGssNistpOrCurve25519(kexAlgorithm)) { // ECDH or GSS ECDH/Curve25519
      byte[] sharedSecretBytes = null;
      try {
        sharedSecretBytes = CryptoUtil.computeEcdhSecret(ecKeyPair, new AsnKey(ecKeyPair.curve, peerEcPublic));
      } catch (Exception ex) {
        onStatus(1038, SshException.describe(ex));
      }
      sharedSecret = new BigInteger(1, sharedSecretBytes);
    } else if (SshAlgorithms.isMlkem768Kex(kexAlgorithm)) { // ML-KEM768 PQ-KEX
      byte[] sharedSecretBytes = null;

      try {
        sharedSecretBytes = CryptoUtil.computeEcdhSecret(ecKeyPair, new AsnKey(ecKeyPair.curve, peerEcPublic)); // Shared Z
      } catch (Exception ex) {
        onStatus(1038, SshException.describe(ex));
      }

      // Hybrid secret = SHA256(ML-KEM secret || Z)
      CryptoUtil sharedSecretSK = new CryptoUtil();

      try {
        sharedSecretSK.init("SHA256");
        sharedSecretSK.update(pqSharedSecret, false);      // ML-KEM secret
        sharedSecretSK.update(sharedSecretBytes, true);    // Z
      } catch (Exception ex) {
        throw new SshException(ex);
      }

      hybridSharedSecret = sharedSecretSK.digest();
    } else { // Diffie-Hellman
      try {
        sharedSecret = CryptoUtil.computeDhSecret(dhServerPublic, dhPrivateKey, dhPrime, dhGenerator);
      } catch (Exception ex) {
        onStatus(1034, SshException.describe(ex));
      }
    }
  }

  @Override
  public void setClientVersion(String value) {
    clientVersion = value;
  }
  @Override
  public void setServerVersion(String value) {
    serverVersion = value;
  }
  public String getServerVersion() {
    return serverVersion;
  }

  @Override
  public void setClientKexInit(byte[] value) {
    clientKexInit = value;
  }
  @Override
  public void setServerKexInit(byte[] value) {
    serverKexInit = value;
  }

  @Override
  protected void sendKeyExchangeInit(SshPacket kexInit) {
    super.sendKeyExchangeInit(kexInit);

    if (SshAlgorithms.isGroupExchange(kexAlgorithm))
      sendGroupKexInit();
    else if (SshAlgorithms.isEcdhOrCurve25519(kexAlgorithm))
      sendEcdhKexInit();
    else if (SshAlgorithms.isGssKex(kexAlgorithm)) {
      byte[] h = EMPTY_BYTES;
      if (SshAlgorithms.isGssNistpOrCurve25519(kexAlgorithm)) {
        sendEcdhKexInit();
        h = clientEcPublic;
      } else {
        generateDhKeyPair();
        h = getDhPublicKey().toByteArray();
      }
      initKerberos();

      SshPacket packet = createPacket((byte) 30);
      packet.writeBytes(kerberosToken);
      packet.writeBytes(h);
      sendPacket(packet, true);

    } else if (SshAlgorithms.isMlkem768Kex(kexAlgorithm)) { // ML-KEM768 PQ-KEX
      sendPqKexInit();
    } else {
      generateDhKeyPair();

      trace("Sending Diffie-Hellman key exchange initialization request.");
      SshPacket packet = createPacket((byte) 30);
      packet.writeBytes(getDhPublicKey().toByteArray());
      sendPacket(packet, true);
    }
  }

  protected void sendGroupKexInit() {
    trace("Sending Diffie-Hellman Group key exchange initialization request.");
    SshPacket packet = createPacket((byte) 34);
    packet.writeInt(1024);
    packet.writeInt(preferredDhGroupBits);
    packet.writeInt(maxDhGroupBits);
    sendPacket(packet, true);
  }

  protected void sendEcdhKexInit() {
    trace("Sending ECDH key exchange initialization request.");

    try {

      SshPacket packet = createPacket((byte) 30);
      if (kexAlgorithm.equals("ecdh-sha2-nistp256") || kexAlgorithm.equals(SshAlgorithms.NISTP256_KEX_ALIAS)) {
        ecKeyPair = CryptoUtil.generateEcKeyPair(0); // nistp256
        exchangeHashDigest.setAlgorithm("SHA256");
      } else if (kexAlgorithm.equals("ecdh-sha2-nistp384")) {
        ecKeyPair = CryptoUtil.generateEcKeyPair(1); // nistp384
        exchangeHashDigest.setAlgorithm("SHA384");
      } else if (kexAlgorithm.equals("ecdh-sha2-nistp521")) {
        ecKeyPair = CryptoUtil.generateEcKeyPair(2); // nistp521
        exchangeHashDigest.setAlgorithm("SHA512");
      } else if (kexAlgorithm.equals("curve25519-sha256") || kexAlgorithm.equals("") || kexAlgorithm.equals(SshAlgorithms.CURVE25519_KEX_ALIAS)) { // Curve25519
        ecKeyPair = CryptoUtil.generateEcKeyPair(5); // C25519
        exchangeHashDigest.setAlgorithm("SHA256");
      }

      byte[] h = EMPTY_BYTES;
      if (kexAlgorithm.equals("curve25519-sha256") || kexAlgorithm.equals("") || kexAlgorithm.equals(SshAlgorithms.CURVE25519_KEX_ALIAS)) // Curve25519
        h = ecKeyPair.rawPublicKey;
      else
        h = ecKeyPair.encodePublicKey(false);

      setExchangeHash(h);

      if (!SshAlgorithms.isGssKex(kexAlgorithm)) { // GSS key exchange sends the value in its own init packet
        packet.writeBytes(h);
        sendPacket(packet, true);
      }

    } catch (InvalidInputException ex) {
      throw new SshException(1038, SshException.describe(ex));
    }
  }

  protected void sendPqKexInit() {
    trace("Sending Post-Quantum Traditional key exchange initialization request.");

    try {

      SshPacket packet = createPacket((byte) 30);

      if (kexAlgorithm.equals("")) {
        ecKeyPair = CryptoUtil.generateEcKeyPair(5); // C25519
        exchangeHashDigest.setAlgorithm("SHA256");

        // Generate new ML-KEM768 keys
        byte[][] newKeys = CryptoUtil.generateMlkemKeyPair(768);
        mlkemPrivateKey = newKeys[0];
        mlkemPublicKey = newKeys[1];
      }

      hybridClientShare = new byte[mlkemPublicKey.length + ecKeyPair.rawPublicKey.length];
      System.arraycopy(mlkemPublicKey, 0, hybridClientShare, 0, mlkemPublicKey.length);
      System.arraycopy(ecKeyPair.rawPublicKey, 0, hybridClientShare, mlkemPublicKey.length, ecKeyPair.rawPublicKey.length);

      setExchangeHash(ecKeyPair.rawPublicKey);

      packet.writeBytes(hybridClientShare); // ML-KEM public key || EC public key
      sendPacket(packet, true);

    } catch (InvalidInputException ex) {
      throw new SshException(1038, SshException.describe(ex));
    }
  }

  protected void handleGroupKexGroup(SshPacket payload) {
    dhPrime = new BigInteger(1, payload.readBytes());
    dhGenerator = new BigInteger(1, payload.readBytes());
    int length = dhPrime.bitLength();
    BigInteger[] gGeneratedValues = null;
    try {
      if (kexAlgorithm.equals(SshAlgorithms.GEX_SHA256_KEX))
        exchangeHashDigest.setAlgorithm("SHA256");
      else
        exchangeHashDigest.setAlgorithm("SHA1");

      gGeneratedValues = CryptoUtil.createDhKeyPair(dhGenerator, dhPrime, length);
      dhPrivateKey = gGeneratedValues[0];
      setDhPrime(gGeneratedValues[1]);
    } catch (InvalidInputException ex) {
      String errorMessage = "Cannot set diffie-hellman group: " + SshException.describe(ex);
      throw new SshException(1034, errorMessage);
    }

    trace("Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of " + length + " bits.");
    SshPacket gexInitPacket = createPacket((byte) 32);
    gexInitPacket.writeBytes(dhClientPublic.toByteArray());
    sendPacket(gexInitPacket, true);
  }

  protected void handleDhKexReply(SshPacket payload) {
    trace("Verifying server's Diffie-Hellman key exchange response.");

    byte[] newHostKey = payload.readBytes();
    setServerHostKeyBlob(newHostKey);
    byte[] abteResult = EMPTY_BYTES;
    String keyAlgorithm = "";
    String keyFormat = "";
    String certData = null;
    boolean result = false;
    Certificate2 newCert = null;

    if (hostKeyAlgorithm.equalsIgnoreCase("")) {
      Hashtable installerInf = parseSignedHostKey(newHostKey);
      newCert = new Certificate2(10, (byte[]) CommonUtil.mapGet(installerInf, "HostKey"), "", "");
      abteResult = (byte[]) CommonUtil.mapGet(installerInf, "CAKey");
      result = StringUtil.equalsIgnoreCase("true", (String) CommonUtil.mapGet(installerInf, "Result"));
    } else {
      if (isX509Algorithm(hostKeyAlgorithm)) {
        newCert = new Certificate2(newHostKey);
        keyAlgorithm = newCert.getKeyAlgorithm();
        keyFormat = newCert.getKeyFormat();
      } else {
        newCert = new Certificate2(10, newHostKey, "", "");
      }
    }

    // The first key exchange verifies the host key; later ones must present the same key.
    if (serverHostKey == null) {
      serverHostKey = newCert;
      boolean[] accept = new boolean[1];
      accept[0] = acceptAnyServerCert;

      // A known host key decides acceptance when both public keys are available.
      if (knownHostKey != null) {
        PublicKey prevKey = knownHostKey.getPublicKey();
        PublicKey newKey = serverHostKey.getPublicKey();
        if ((prevKey != null) && (newKey != null))
          accept[0] = prevKey.equals(newKey);
      }

      String fingerprint = (this.fingerprintEncoding == 0) ? serverHostKey.getFingerprint(getFingerprintHashAlgorithm()) : StringUtil.toBase64(StringUtil.hexToBytes(serverHostKey.getFingerprint(getFingerprintHashAlgorithm()).replace(":", "")));

      if ((acceptServerHostKeyFingerprint != null) && (acceptServerHostKeyFingerprint.length() > 0)) {
        String[] arr = StringUtil.splitTrimmed(acceptServerHostKeyFingerprint, ",", true, false);
        if ((arr != null) && (arr.length > 0)) {
          for (int i = 0; (!accept[0]) && (i < arr.length); i++)
            accept[0] |= fingerprint.equalsIgnoreCase(arr[i]);

          if (!accept[0]) {
            String[] hashes = {"SHA256", "SHA1", ""};
            for (int i = 0; i < hashes.length; i++) {
              if (!StringUtil.equalsIgnoreCase(hashes[i], getFingerprintHashAlgorithm())) {
                String fp = (this.fingerprintEncoding == 0) ? serverHostKey.getFingerprint(hashes[i]) : StringUtil.toBase64(StringUtil.hexToBytes(serverHostKey.getFingerprint(hashes[i]).replace(":", "")));
                for (int ii = 0; (!accept[0]) && (ii < arr.length); ii++)
                  accept[0] |= fp.equalsIgnoreCase(arr[ii]);
                if (accept[0])
                  break;
              }
            }
          }
        }
      }

      // Accept a host certificate signed by the trusted CA key.
      if (!accept[0])
        if (result && (abteResult.length > 0) && !StringUtil.isNullOrEmpty(serverCAKey))
          if (StringUtil.bytesEqual(abteResult, parseSignedCert(serverCAKey, (String[]) null)))
            accept[0] = true;

      String msg = "";
      if (isX509Algorithm(hostKeyAlgorithm)) {
        String[] issuer = new String[1];
        String[] error = new String[1];
        int r = -1;
        try {
          r = CertUtil.validateCertificate(serverHostKey, "", "", "", 0, issuer, error);
        } catch (Exception ex) {
        }
        accept[0] = (r == 0) ? true : false;
        if (!StringUtil.isNullOrEmpty(error[0]))
          msg = error[0];
      }
      currentHostKey = serverHostKey;
      onHostKeyVerify(newHostKey, fingerprint, hostKeyAlgorithm, keyAlgorithm, keyFormat, msg, accept);
      currentHostKey = null;
      if (!accept[0])
        throw new SshException(1030, "Server's host key has been rejected by user.");


    } else { // renegotiate keys
      trace("Verifying that server's host key matches original.");
      PublicKey key1 = newCert.getPublicKey();
      PublicKey key2 = serverHostKey.getPublicKey();
      boolean equal = false;
      if ((key1 != null) && (key2 != null))
        equal = key1.equals(key2);
      if (!equal)
        throw new SshException(1030, "Server's host key was different during key renegotiation.");
      trace("Verified server's host key matched original.");
    }

    if (SshAlgorithms.isEcdhOrCurve25519(kexAlgorithm)) { // ecdh or curve25519
      byte[] peerValueBytes = payload.readBytes();
      setPeerValue(peerValueBytes);
    } else if (SshAlgorithms.isMlkem768Kex(kexAlgorithm)) { // ML-KEM768 PQ-KEX
      byte[] bs = payload.readBytes();
      if ((bs == null) || (bs.length < 1088 + 32))
        throw new SshException(13003, "Invalid ML-KEM768 key exchange reply from server.");
      hybridServerReply = bs; // ML-KEM768 ciphertext (1088 bytes) followed by the EC point (32 bytes)

      byte[] c_kem = new byte[1088]; // Cipher Text
      byte[] ts = new byte[32]; // EC point

      System.arraycopy(bs, 0, c_kem, 0, 1088);
      System.arraycopy(bs, 1088, ts, 0, 32);

      setPeerValue(ts);

      try {
        pqSharedSecret = CryptoUtil.mlkemDecapsulate(mlkemPrivateKey, c_kem);
      } catch (Exception ex) {
        pqSharedSecret = SshClient.EMPTY_BYTES;
      }
    } else { // Diffie-Hellman
      BigInteger bigInt = new BigInteger(1, payload.readBytes());
      setDhPublicValue(bigInt);
    }

    byte[] signatureData = payload.readBytes();

    computeExchangeHash();
    String signature_algorithm = hostKeyAlgorithm.equals("") ? "ssh-rsa" : hostKeyAlgorithm;
    if (!verifyHostSignature(serverHostKey, signature_algorithm, signatureData, getExchangeHash()))
      throw new SshException(1031, "Cannot verify server host key.");

    trace("Diffie-Hellman key exchange complete. Calculating key sets.");
    deriveKeys();

    if (!suppressNewKeys)
      sendNewKeys();
  }

  @Override
  protected void sendNewKeys() {
    trace("Sending new key packet to server. Setting client keys.");

    SshPacket packet = createPacket((byte) 21);
    sendPacket(packet, true);
    setClientKeys(clientCipherName, clientCipherKey, clientIv, clientMacName, clientMacKey, clientCompressionName);
  }

  @Override
  protected void receiveNewKeys() throws SshException {
    trace("Received new key packet from server. Setting server keys.");
    super.setServerKeys(serverCipherName, serverCipherKey, serverIv, serverMacName, serverMacKey, serverCompressionName);
  }

  private String selectSignatureAlgorithm() {
    String availableMethods = ",";
    String server = getPubKeyAuthSigAlgorithms();
    if (server != null)
      availableMethods = server + availableMethods;
    String[] schemes = StringUtil.splitTrimmed(availableMethods, ",", true, true);
    String[] ser = (serverSigAlgorithms.length() > 0) ? StringUtil.splitTrimmed(serverSigAlgorithms, ",", true, true) : null;
    for (int i = 0; i < schemes.length; i++) {
      String scheme = schemes[i].trim();
      if (getClientKeyType() == 1) {
        if (ser != null) {
          if (StringUtil.contains(schemes, "rsa-sha2-256") && StringUtil.contains(ser, "rsa-sha2-256"))
            return "rsa-sha2-256";
          if (StringUtil.contains(schemes, "rsa-sha2-512") && StringUtil.contains(ser, "rsa-sha2-512"))
            return "rsa-sha2-512";
        }
        if (StringUtil.isNullOrEmpty(server) || StringUtil.equalsIgnoreCase(scheme, "ssh-rsa"))
          return "ssh-rsa";
        if (StringUtil.equalsIgnoreCase(scheme, "rsa-sha2-256"))
          return "rsa-sha2-256";
        if (StringUtil.equalsIgnoreCase(scheme, "rsa-sha2-512"))
          return "rsa-sha2-512";
        if (StringUtil.equalsIgnoreCase(scheme, ""))
          return "";
        if (StringUtil.equalsIgnoreCase(scheme, ""))
          return "";
      }
      if ((getClientKeyType() == 2) && (StringUtil.isNullOrEmpty(server) || StringUtil.equalsIgnoreCase(scheme, "")))
        return "";
      if ((getClientKeyType() == 3) && (StringUtil.isNullOrEmpty(server) || StringUtil.equalsIgnoreCase(scheme, "ecdsa-sha2-nistp256") || StringUtil.equalsIgnoreCase(scheme, "ecdsa-sha2-nistp384") || StringUtil.equalsIgnoreCase(scheme, "ecdsa-sha2-nistp521"))) {
        byte[] pubKeyBytes = getClientKeyBlob(getClientCertificate());
        SshPacket pubKeyPacket = new SshPacket(pubKeyBytes);
        return pubKeyPacket.readString();
      }
      if ((getClientKeyType() == 4) && (StringUtil.isNullOrEmpty(server) || StringUtil.equalsIgnoreCase(scheme, "ssh-ed448")))
        return "ssh-ed448";
      if ((getClientKeyType() == 4) && (StringUtil.isNullOrEmpty(server) || StringUtil.equalsIgnoreCase(scheme, "ssh-ed25519")))
        return "ssh-ed25519";
      if ((getClientKeyType() == 1) && !getClientCertificate().isPlainKey() && (StringUtil.equalsIgnoreCase(scheme, "x509v3-sign-rsa")))
        return "x509v3-sign-rsa";
      if ((getClientKeyType() == 2) && !getClientCertificate().isPlainKey() && (StringUtil.equalsIgnoreCase(scheme, "")))
        return "";
    }
    if (StringUtil.isNullOrEmpty(server))
      throw new SshException(1032, "Cannot find a valid client signing algorithm.");
    else
      throw new SshException(1032, "The client signing algorithm is not available: " + server);
  }

  protected void authenticate(String requestedService) {
    // upgrade packet handlers and send service request
    requestService("ssh-userauth");

    trace("Authenticating user for service \"" + requestedService + "\".");
    SshPacket authRequest = createPacket((byte) 50);
    authRequest.writeEncodedString(userName, "UTF8");
    authRequest.writeEncodedString(requestedService, "US-ASCII");

    // check 'none' authentication method by sending empty auth request
    if (useNone)
      authRequest.writeEncodedString("none", "US-ASCII");
    else {
      authRequest.writeString("");
      authRequest.writeBoolean(false);
    }

    trace("Requesting user's authentication mechanism list from SSH host.");
    SshPacket authResponse = sendRequest(authRequest, EMPTY_BYTES);
    String lastMethods = "";
    if (getMessageType(authResponse) != 52) {
      lastMethods = authResponse.readString();
    }

    // authenticate user
    boolean[] attemptedAuths = new boolean[7];
    attemptedAuths[0] = true;
    boolean passwordIsChangedPassword = false;
    while (getMessageType(authResponse) != 52) {
      String[] serverAuths = StringUtil.split(lastMethods, ",");

      String authenticatingMethod = "Anonymous";
      // build authentication request packet
      authRequest = createPacket((byte) 50);
      authRequest.writeEncodedString(userName, "UTF8");
      authRequest.writeEncodedString(requestedService, "US-ASCII");

      if (getAuthType() == 99) {
        trace("Attempting custom authentication.");
        do {
          // authenticate with specified prompt and response
          String[] text = new String[1];
          text[0] = bytesToText(authResponse.toByteArray());
          onPromptRequest(text);
          SshPacket responsePacket = new SshPacket();
          responsePacket.writeInt(0); // number of responses
          responsePacket.writeCount(0); // number of names
          responsePacket.writeString(formatResponse(text[0]));
          authResponse = sendRequest(responsePacket, EMPTY_BYTES);

        } while ((getMessageType(authResponse) != 52) && (getMessageType(authResponse) != 51));
      } else if (StringUtil.contains(serverAuths, "publickey") && (getClientKeyType() != 0) && (!attemptedAuths[3])) {
        authenticatingMethod = "Public key";
        trace("Attempting public key authentication.");
        byte[] signedCert = EMPTY_BYTES;
        String sigAlg = "";
        if (!StringUtil.isNullOrEmpty(signedSshCert)) {
          String[] algs = new String[1];
          signedCert = parseSignedCert(signedSshCert, algs);
          sigAlg = algs[0];
          if (signedCert.length == 0) {
            trace("Failed to parse 'SignedSSHCert': \"" + signedSshCert + "\".");
          }
        } else {
          sigAlg = selectSignatureAlgorithm();
          signedCert = getPublicKeyBlob(sigAlg);
          if (getLogLevel() >= 2)
            log(2, "Selected public key signature algorithm: " + sigAlg);
        }
        authRequest.writeEncodedString("publickey", "US-ASCII");
        authRequest.writeBoolean(false);
        authRequest.writeString(sigAlg);
        authRequest.writeBytes(signedCert);
        authResponse = sendRequest(authRequest, EMPTY_BYTES);
        if (getMessageType(authResponse) == 60) {
          authRequest = createPacket((byte) 50);
          authRequest.writeEncodedString(userName, "UTF8");
          authRequest.writeEncodedString(requestedService, "US-ASCII");
          authRequest.writeEncodedString("publickey", "US-ASCII");
          authRequest.writeBoolean(true);
          authRequest.writeString(sigAlg);
          authRequest.writeBytes(signedCert);

          SshPacket signData = new SshPacket();
          signData.writeBytes(getSessionId());
          signData.writeString(authRequest.toByteArrayFrom(5));
          signPacket(authRequest, signData.toByteArray(), sigAlg);
          authResponse = sendRequest(authRequest, EMPTY_BYTES);


          if ((getMessageType(authResponse) == 51) && allowRejectedSignature && (authResponse.byteAt(authResponse.length() - 1) == 0)) {
            authResponse = createPacket((byte) 52);
          }
        }
        if (this.doNotRepeatAuthMethods)
          attemptedAuths[3] = true;
      } else if (gssapiAvailable && StringUtil.contains(serverAuths, "gssapi-keyex") && SshAlgorithms.isGssKex(kexAlgorithm) && !attemptedAuths[6]) { // GSS-KEX
        authenticatingMethod = "GSS-API KeyExchange";
        trace("Attempting GSS-API KeyExchange authentication.");

        authRequest.writeEncodedString("gssapi-keyex", "US-ASCII");

        // compute the MIC over session id, user, service and method name
        SshPacket mic = new SshPacket();
        mic.writeBytes(getSessionId());
        mic.writeByte((byte) 50);
        mic.writeEncodedString(userName, "UTF8");
        mic.writeEncodedString(requestedService, "US-ASCII");
        mic.writeString("gssapi-keyex");
        authRequest.writeBytes(getKerberosToken(mic.toByteArray()));

        authResponse = sendRequest(authRequest, EMPTY_BYTES);
        if (this.doNotRepeatAuthMethods)
          attemptedAuths[6] = true;

      } else if (gssapiAvailable && StringUtil.contains(serverAuths, "gssapi-with-mic") && (getAuthType() == 5) && !attemptedAuths[5]) { // GSS-API
        authenticatingMethod = "";
        trace("Attempting GSS-API with MIC authentication.");
        authRequest.writeEncodedString("gssapi-with-mic", "US-ASCII");
        String[] mechs = SshAlgorithms.getGssOids(1);
        authRequest.writeInt(mechs.length);
        for (int i = 0; i < mechs.length; i++) {
          DerOutput writer = new DerOutput();
          writer.writeOid(mechs[i]);
          authRequest.writeBytes(writer.getEncoded());
        }

        authResponse = sendRequest(authRequest, EMPTY_BYTES);

        if (getMessageType(authResponse) == 60) {
          boolean getMIC = true;
          String realm = this.kerberosRealm;
          String kerbService = getKerberosServicePrincipal();
          if (getMIC && ((kerbService == null) || (kerbService.length() == 0)))
            kerbService = "host/" + getRemoteHost();
          if (getMIC)
            trace("Acquiring client Kerberos credentials with service principal '" + kerbService + "'.");

          final SshPacket finalMessage = new SshPacket();
          finalMessage.writeBytes(getSessionId());
          finalMessage.writeByte((byte) 50);
          finalMessage.writeEncodedString(userName, "UTF8");
          finalMessage.writeEncodedString(requestedService, "US-ASCII");
          finalMessage.writeString("gssapi-with-mic");
          final SshPacket[] output = new SshPacket[1];
          output[0] = createPacket((byte) 51);

          KerberosContext2.authenticate(new KerberosContext2() {
            @Override
            public void onMessage(String message) {
              SshClient.this.onStatusMessage(message);
            }

            @Override
            public byte[] exchangeToken(byte[] recvToken) {
              if (recvToken == null)
                return null;
              SshPacket sendPacket = SshConnection.createPacket((byte) 61);
              sendPacket.writeBytes(recvToken);
              output[0] = SshClient.this.sendRequest(sendPacket, EMPTY_BYTES);
              if (SshConnection.getMessageType(output[0]) != 61) {
                SshClient.this.trace("GSSAPI-WITH-MIC authentication failed - invalid server response");
                return null;
              }
              byte[] input = output[0].readBytes();
              SshClient.this.trace("Calling initSecContext." + ((input != null) ? " Server Token has " + input.length + " bytes." : ""));
              return input;
            }

            @Override
            public void onUserName(String username) {
              SshClient.this.trace("Authenticating with username '" + username + "'.");
            }

            @Override
            public byte[] getMicData() {
              SshClient.this.trace("Signing GSSAPI MIC packet.");
              return finalMessage.toByteArray();
            }

            @Override
            public void sendMic(byte[] mic) {
              SshPacket sendPacket = SshConnection.createPacket((byte) 66);
              sendPacket.writeBytes(mic);
              output[0] = SshClient.this.sendRequest(sendPacket, EMPTY_BYTES);
            }
          }, getUserName(), null, getPassword(), kerbService, kerberosModuleOptions, realm, kerberosKdc, autoSetKerberosProps);
          authResponse = output[0];
        }
        if (this.doNotRepeatAuthMethods)
          attemptedAuths[5] = true;
      } else if (StringUtil.contains(serverAuths, "password") && (fallbackPasswordAuth || ((password != null) && (password.length() > 0))) && !attemptedAuths[2]) {
        authenticatingMethod = "Password";
        trace("Attempting password authentication.");

        // prompt for the password on a retry or when password fallback is enabled
        if (passwordIsChangedPassword || fallbackPasswordAuth) {
          String[] answers = new String[1];
          answers[0] = "";
          onKeyboardPrompt("", "Please enter the password.", "Password: ", answers, true);
          password = answers[0] != null ? answers[0] : "";
        }
        authRequest.writeEncodedString("password", "US-ASCII");
        authRequest.writeBoolean(false);
        authRequest.writeEncodedString(password, "UTF8");
        authResponse = sendRequest(authRequest, EMPTY_BYTES);

        if (getMessageType(authResponse) == 60) {
          trace("SSHHost has requested that the user change their password.");

          String[] newPassword = new String[1];
          newPassword[0] = "";
          onKeyboardPrompt("", "Please enter a new password.", "New password: ", newPassword, true);
          if (newPassword[0] == null)
            newPassword[0] = "";
          trace("Requesting new user password.");
          SshPacket changePassword = createPacket((byte) 50);
          changePassword.writeEncodedString(userName, "UTF8");
          changePassword.writeEncodedString(requestedService, "US-ASCII");
          changePassword.writeEncodedString("password", "US-ASCII");
          changePassword.writeBoolean(true);
          changePassword.writeEncodedString(password, "UTF8");
          changePassword.writeEncodedString(newPassword[0], "UTF8");
          authResponse = sendRequest(changePassword, EMPTY_BYTES);
          if (getMessageType(authResponse) != 51) {
            password = newPassword[0];
          }
        }
        if (this.doNotRepeatAuthMethods)
          attemptedAuths[2] = true;
      } else if (StringUtil.contains(serverAuths, "keyboard-interactive") && !attemptedAuths[4]) {
        authenticatingMethod = "Keyboard-Interactive";
        trace("Attempting keyboard-interactive authentication.");

        authRequest.writeEncodedString("keyboard-interactive", "US-ASCII");
        authRequest.writeString("");
        authRequest.writeString("");

        authResponse = sendRequest(authRequest, EMPTY_BYTES);

        while (getMessageType(authResponse) == 60) {
          // information request: call onKeyboardPrompt for each prompt
          String name = authResponse.readString();
          String instruction = authResponse.readString();
          String languageTag = authResponse.readString();

          int numPrompts = authResponse.readInt();
          String[] response = new String[1];
          response[0] = "";

          SshPacket keyboardPacket = createPacket((byte) 61);
          keyboardPacket.writeInt(numPrompts);
          if (numPrompts == 0)
            onKeyboardPrompt(name, instruction, "", response, false);
          else {
            for (int i = 0; i < numPrompts; i++) {
              String prompt = authResponse.readString();
              boolean bEcho = authResponse.readBoolean();
              if (WildcardMatcher.matches(prompt.toLowerCase().trim(), passwordPrompt.toLowerCase())) {
                response[0] = password;
              }
              onKeyboardPrompt(name, instruction, prompt, response, bEcho);
              if (response[0] == null)
                response[0] = "";
              keyboardPacket.writeString(response[0]);
              response[0] = "";
            }
          }

          authResponse = sendRequest(keyboardPacket, EMPTY_BYTES);
        }
        if (this.doNotRepeatAuthMethods)
          attemptedAuths[4] = true;
      } else {
        throw new SshException(1032, "Cannot authenticate with provided credentials. The following authentication methods are available for this user: " + lastMethods + ".");
      }

      if (getMessageType(authResponse) == 51) {
        lastMethods = authResponse.readString();
        if (!authResponse.readBoolean()) {
          if (fallbackKeyboardAuth && StringUtil.contains(serverAuths, "password") && attemptedAuths[2] && !passwordIsChangedPassword) {
            attemptedAuths[2] = false;
            passwordIsChangedPassword = true;
            continue;
          }
          if (fallbackKeyboardAuth && StringUtil.contains(serverAuths, "keyboard-interactive") && !attemptedAuths[4]) {
            trace(authenticatingMethod + " authentication failed. Attempting keyboard-interactive authentication.");
            continue;
          }
          if (fallbackPasswordAuth && StringUtil.contains(serverAuths, "password") && !attemptedAuths[2]) {
            trace(authenticatingMethod + " authentication failed. Attempting Password authentication.");
            continue;
          }
          if (tryAllAuthMethods && ((StringUtil.contains(serverAuths, "password") && !attemptedAuths[2] && (password != null) && (password.length() > 0)) || (StringUtil.contains(serverAuths, "publickey") && !attemptedAuths[3] && (getClientKeyType() != 0)) || (StringUtil.contains(serverAuths, "gssapi-with-mic") && !attemptedAuths[5] && gssapiAvailable && (getAuthType() == 5)) || (StringUtil.contains(serverAuths, "keyboard-interactive") && !attemptedAuths[4]))) {
            trace(authenticatingMethod + " authentication failed.");
            continue;
          }

          String signAlgReason = "";
          if (authenticatingMethod.equals("Public key") && (serverSigAlgorithms.length() > 0)) {
            boolean supported = false;
            String[] clientAlgs = StringUtil.splitTrimmed(getPubKeyAuthSigAlgorithms(), ",", true, true);
            String[] serverAlgs = StringUtil.splitTrimmed(serverSigAlgorithms, ",", true, true);
            for (int i = 0; i < clientAlgs.length; i++) {
              if (StringUtil.contains(serverAlgs, clientAlgs[i].trim())) {
                supported = true;
                break;
              }
            }
            if (!supported) {
              signAlgReason = "no mutually supported public key signature algorithms" + " (client: " + StringUtil.join(",", clientAlgs) + " server: " + serverSigAlgorithms + ")";
            }
          }
          String failureMessage = authenticatingMethod + " authentication failed. The following authentication methods are available for this user: " + lastMethods + ".";
          if (signAlgReason.length() > 0)
            failureMessage += " Possible reason: " + signAlgReason;
          trace(failureMessage);
          throw new SshException(1032, failureMessage);
        }
      }
      trace(authenticatingMethod + " authentication succeeded.");
    }

    if (serverCompressionName.equals(""))
      afterUserAuth();

    trace("Successfully authenticated user for service \"" + requestedService + "\".");
    authenticated = true;
  }

  protected void openTerminal(SshChannel channel, String terminalType, int widthPx, int heightPx, boolean termIsPixels, String encodedTerminalModes) {
    int channelNumber = channel.getChannelNumber();
    trace("Attempting to open " + terminalType + " terminal for channel [" + channelNumber + "].");

    // send channel request packet with terminal request
    SshPacket channelRequest = createPacket((byte) 98);
    channelRequest.writeInt(channel.getRemoteChannelId());
    channelRequest.writeString("");
    channelRequest.writeBoolean(true);
    channelRequest.writeString(terminalType);
    channelRequest.writeInt((termIsPixels ? 0 : widthPx));
    channelRequest.writeInt((termIsPixels ? 0 : heightPx));
    channelRequest.writeInt((termIsPixels ? widthPx : 0));
    channelRequest.writeInt((termIsPixels ? heightPx : 0));
    channelRequest.writeBytes(StringUtil.toByteArray(encodedTerminalModes));

    SshPacket channelResponse = sendRequest(channelRequest, EMPTY_BYTES);
    if (getMessageType(channelResponse) == 100) {
      throw new SshException(1033, "Could not open " + terminalType + " terminal for channel [" + channelNumber + "].");
    } else {
      trace("Successfully opened " + terminalType + " terminal for channel [" + channelNumber + "].");
    }
  }

  protected void resizeTerminal(SshChannel channel, int widthPx, int heightPx, boolean termIsPixels) {
    int channelNumber = channel.getChannelNumber();
    trace("Attempting to update terminal size for channel [" + channelNumber + "].");

    // send channel request packet with window-change request
    SshPacket channelRequest = createPacket((byte) 98);
    channelRequest.writeInt(channel.getRemoteChannelId());
    channelRequest.writeString("window-change");
    channelRequest.writeBoolean(false);
    channelRequest.writeInt((termIsPixels ? 0 : widthPx));
    channelRequest.writeInt((termIsPixels ? 0 : heightPx));
    channelRequest.writeInt((termIsPixels ? widthPx : 0));
    channelRequest.writeInt((termIsPixels ? heightPx : 0));

    send(channelRequest);

    trace("Successfully update terminal size for channel [" + channelNumber + "].");
  }

  // Start a shell, exec command or subsystem on the specified channel.
  protected void startChannelService(SshChannel channel, String requestName, String operationValue) throws SshException {
    String serviceDescription = "";
    if (requestName.equalsIgnoreCase("subsystem") && (operationValue != null) && (operationValue.length() > 0))
      serviceDescription = serviceDescription + operationValue + " ";
    serviceDescription = serviceDescription + requestName;
    int channelNumber = channel.getChannelNumber();
    trace("Attempting to start service \"" + serviceDescription + "\" on channel [" + channelNumber + "].");

    SshPacket channelRequest = createPacket((byte) 98);
    channelRequest.writeInt(channel.getRemoteChannelId());   // server channel ID
    channelRequest.writeString(requestName);   // request name
    channelRequest.writeBoolean(true);
    if ((operationValue != null) && (operationValue.length() > 0)) {
      channelRequest.writeEncodedString(operationValue, getCharset());
    }

    SshPacket reply = sendRequest(channelRequest, EMPTY_BYTES);
    if (getMessageType(reply) == 100)
      throw new SshException(1033, "Channel request failed: could not start \"" + serviceDescription + "\".");
    else
      trace("Successfully started service \"" + serviceDescription + "\" on channel [" + channelNumber + "].");
  }

  @Override
  protected boolean handleUserAuthMessage(SshPacket message) {
    if (kexState != 4)
      return handleKexPacket(message);

    // handle user authentication packet
    switch (getMessageType(message)) {
      case 53:
        String banner = message.readEncodedString("UTF8");
        trace("Userauth banner: " + banner);
        break;
      case 64:
        int major_status = message.readInt();
        int minor_status = message.readInt();
        String messageText = message.readEncodedString("UTF8");

        onStatus(1032, "(" + major_status + "." + minor_status + ") " + messageText);
        break;
      default:
        // message not recognized. pass to default processing
        return super.handleUserAuthMessage(message);
    }
    return true;
  }

  /**
   * Parses a key line of the form "algorithm base64-key comment".
   *
   * @param signedCert the key line
   * @param sigAlgs receives the algorithm name in its first element, if given
   * @return the decoded key, or an empty array if the line cannot be parsed
   */
  protected byte[] parseSignedCert(String signedCert, String[] sigAlgs) {
    byte[] result = EMPTY_BYTES;
    try {
      if (StringUtil.isNullOrEmpty(signedCert))
        return result;
      String[] parts = StringUtil.splitTrimmed(signedCert, " ", true, false);
      if (parts.length != 3)
        return result;
      if ((sigAlgs != null) && (sigAlgs.length > 0))
        sigAlgs[0] = parts[0];
      return StringUtil.base64Decode(parts[1]);
    } catch (Exception ex) {
      return result;
    }
  }

  private void initKerberos() {
    boolean getMIC = true;

    String realm = this.kerberosRealm;
    String kerbService = getKerberosServicePrincipal();
    if (getMIC && ((kerbService == null) || (kerbService.length() == 0)))
      kerbService = "host/" + getRemoteHost();
    if (getMIC)
      trace("Acquiring client Kerberos credentials with service principal '" + kerbService + "'.");
    kerberosContext = new KerberosContext2() {
      @Override
      public void onMessage(String message) {
        SshClient.this.onStatusMessage(message);
      }

      @Override
      public byte[] exchangeToken(byte[] serverToken) {
        return new byte[0];
      }
    };
    kerberosContext.initContext(getUserName(), null, getPassword(), kerbService, kerberosModuleOptions, realm, kerberosKdc, autoSetKerberosProps);
    kerberosToken = kerberosContext.getToken();
  }

  private byte[] getKerberosToken(byte[] serverToken) {
    final byte[] token = null;
    boolean getMIC = true;

    String realm = this.kerberosRealm;
    String kerbService = getKerberosServicePrincipal();
    if (getMIC && ((kerbService == null) || (kerbService.length() == 0)))
      kerbService = "host/" + getRemoteHost();
    if (getMIC)
      trace("Acquiring client Kerberos credentials with service principal '" + kerbService + "'.");
    kerberosContext.setMicInput(serverGssToken, serverToken);
    byte[] output = kerberosContext.getMic();
    return output;
  }

  private String formatTime(long tick) {
    DateFormatter df = new DateFormatter("");
    return df.fromSeconds((int) tick).format("yyyy-MM-dd HH:mm:ss");
  }

  protected Hashtable parseSignedHostKey(byte[] blob) {
    Hashtable result = new Hashtable();
    CommonUtil.mapPut(result, "HostKey", blob);
    CommonUtil.mapPut(result, "CAKey", SshClient.EMPTY_BYTES);
    CommonUtil.mapPut(result, "Result", "True");
    try {

      SshPacket pkt = new SshPacket(blob);

      String alg = pkt.readString();
      byte[] nonce = pkt.readBytes();
      byte[] key_e = pkt.readBytes();
      byte[] key_n = pkt.readBytes();
      byte[] serial = pkt.readRaw(8);
      int key_Type = pkt.readInt();
      String key_id = pkt.readString();
      byte[] valid_principals = pkt.readBytes();
      long valid_after = pkt.readLong();
      long valid_before = pkt.readLong();
      byte[] critical_options = pkt.readBytes();
      byte[] extensions = pkt.readBytes();
      byte[] reserved = pkt.readBytes();
      byte[] signature_ca_key = pkt.readBytes(); // (ssh-rsa, e, n)

      SshPacket packet = new SshPacket(signature_ca_key);
      String sig_alg = packet.readString();
      byte[] ca_key_e = packet.readBytes();
      byte[] ca_key_n = packet.readBytes();

      long now = StringUtil.currentTimeSeconds();
      //check the time validation
      if ((Long.compareUnsigned(now, valid_after) >= 0) && (Long.compareUnsigned(now, valid_before) <= 0)) {
        //Check signature over everything read so far
        int len = pkt.getPosition();
        pkt.rewind();
        byte[] signedData = pkt.readRaw(len);
        byte[] signatureBlob = pkt.readBytes();
        SshPacket signaturePacket = new SshPacket(signatureBlob);
        String caSigAlg = signaturePacket.readString();
        byte[] signatureCA = signaturePacket.readBytes();
        // Verify the signed data with the CA's RSA public key, hashed as the signature algorithm names.
        String caHash = caSigAlg.equals("rsa-sha2-512") ? "SHA512" : (caSigAlg.equals("rsa-sha2-256") ? "SHA256" : "SHA1");
        byte[] mac = CryptoUtil.hash(caHash, signedData);

        RsaKeyPacket caKey = new RsaKeyPacket();
        caKey.publicExponent = ca_key_e;
        caKey.modulus = ca_key_n;

        CryptoUtil rsa = new CryptoUtil();
        rsa.setPublicKey(caKey);
        if (!rsa.verify(signatureCA, mac, caHash)) {
          trace("Failed to verify signed host key.");
          CommonUtil.mapPut(result, "Result", "False");
        }
      } else {
        trace("The server host key is expired.(valid after: " + formatTime(valid_after) + "  valid before: " + formatTime(valid_before) + ").");
        CommonUtil.mapPut(result, "Result", "False");
      }
      //a certificate that lists principals is valid only for a remote host matching one of them
      SshPacket principals = new SshPacket(valid_principals);
      boolean listed = principals.remaining() == 0;
      while (!listed && (principals.remaining() > 0))
        listed = GlobMatcher.matchesIgnoreCase(getRemoteHost(), principals.readString());
      if (!listed) {
        trace("The server host key is not issued for host '" + getRemoteHost() + "'.");
        CommonUtil.mapPut(result, "Result", "False");
      }
      //reconstruct the original public host key
      packet = new SshPacket();
      packet.writeString("ssh-rsa");
      packet.writeBytes(key_e);
      packet.writeBytes(key_n);

      CommonUtil.mapPut(result, "HostKey", packet.toByteArray());
      CommonUtil.mapPut(result, "CAKey", signature_ca_key);

    } catch (Exception ex) {
      trace("Failed to parse signed host key: " + SshException.describe(ex));
      CommonUtil.mapPut(result, "Result", "False");
    }
    return result;
  }

  private boolean handleKexPacket(SshPacket pkt) {
    if (SshAlgorithms.isGroupExchange(kexAlgorithm)) {
      switch (getMessageType(pkt)) {
        case 31:
          if (kexState != 1)
            throw new SshException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_GROUP from server.");
          handleGroupKexGroup(pkt);
          kexState = 2;
          break;
        case 33:
          if (kexState != 2)
            throw new SshException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REPLY from server.");
          handleDhKexReply(pkt);
          kexState = 3;
          break;
        default:
          // msg not recognized.  pass to default processing
          return super.handleUserAuthMessage(pkt);
      }
    } else if (SshAlgorithms.isGssKex(kexAlgorithm)) {
      switch (getMessageType(pkt)) {
        case 31: {
          serverGssToken = pkt.readBytes(); // server token

          initKerberos();

          SshPacket gssContInit = createPacket((byte) 31);
          gssContInit.writeBytes(kerberosToken);
          sendPacket(gssContInit, true);
          break;
        }
        case 32: {
          if (SshAlgorithms.isGssNistpOrCurve25519(kexAlgorithm)) {
            setPeerValue(pkt.readBytes());
          } else { // diffie-hellman public key f
            setDhPublicValue(new BigInteger(1, pkt.readBytes()));
          }

          pkt.readString();
          boolean completed = pkt.readBoolean();
          if (completed) {
            serverGssToken = pkt.readBytes(); // server token

            kexState = 3;
            deriveKeys();

            if (!suppressNewKeys)
              sendNewKeys();
          }
          break;
        }
        case 33:
          gssServerHostKey = pkt.readBytes();
          break;
        case 34: {
          int major_error = pkt.readInt();
          int minor_error = pkt.readInt();
          String messageText = pkt.readString();
          String language_tag = pkt.readString();

          throw new SshException(13003, "GSS Key exchange error: " + messageText);
        }
        default:
          // pkt not recognized.  pass to default processing;
          return super.handleUserAuthMessage(pkt);

      }
    } else {
      switch (getMessageType(pkt)) {
        case 31:
          if (kexState != 1)
            throw new SshException(13003, "Received unexpected message SSH_MSG_KEXDH_REPLY from server.");
          handleDhKexReply(pkt);
          kexState = 3;
          break;
        default:
          // pkt not recognized.  pass to default processing;
          return super.handleUserAuthMessage(pkt);
      }
    }
    return true;
  }

  protected void onKeyExchangeProgress(String kexAlgorithm, int kexKeySize, int kexCurrentStep, int kexStepsLeft, int autoReconnect, int retryInterval, int autoReconnectCurrentStep, int autoReconnectStepsLeft, boolean[] cancel) {
  }

  //////////////////////////////// Event Handlers ////////////////////////////////

  @Override
  public void onError(int errorCode, String description) {
    super.onError(errorCode, description);
    if (eventListener != null)
      eventListener.fireError(errorCode, description);
  }

  @Override
  public void onChannelEvent(String channelId, int operation, String eventType, String data) {
    if (eventListener != null)
      eventListener.fireChannelEvent(channelId, operation, eventType);
  }

  @Override
  public void onDisconnected(int statusCode, String description) {
    super.onDisconnected(statusCode, description);
    if (eventListener != null)
      eventListener.fireDisconnected(statusCode, description);
    authenticated = false;
    Hashtable schannels = getChannels();
    ElementIterator ei = CommonUtil.keyIterator(schannels);
    while (ei.moveNext()) {
      String key = (String) ei.getCurrent();
      schannels.remove(key);
    }
  }

  @Override
  public void onStatus(int statusCode, String description) {
    if (eventListener != null)
      eventListener.fireStatus(statusCode, description);
  }

  @Override
  protected void onChannelOpened(SshChannel channel) {
    if (eventListener != null)
      eventListener.fireChannelOpened("" + channel.getChannelNumber());
  }

  @Override
  protected void onChannelClosed(SshChannel channel) {
    if (eventListener != null)
      eventListener.fireChannelClosed("" + channel.getChannelNumber());
  }

  @Override
  protected void onChannelEof(SshChannel channel) {
    if (eventListener != null)
      eventListener.fireChannelEof("" + channel.getChannelNumber());
  }

  @Override
  protected void onChannelData(SshChannel channel, SshPacket message) {
    if (eventListener != null)
      eventListener.fireChannelData(channel.getId(), message.readBytes(), channel.getDataType());
  }

  @Override
  protected void onChannelRequestCheck(SshChannel channel, String requestName, SshPacket payload, boolean[] accept) {
    if (eventListener != null)
      eventListener.fireChannelRequestCheck(channel.getId(), requestName, payload.toByteArray(), accept);
  }

  @Override
  protected void onChannelRequest(SshChannel channel, String requestName, SshPacket payload) {
    if (eventListener != null)
      eventListener.fireChannelRequest(channel.getId(), requestName, payload.toByteArray());
  }

  @Override
  protected void onChannelEnd(SshChannel channel) {
    if (eventListener != null)
      eventListener.fireChannelEnd(channel.getId());
  }

  protected void onPromptRequest(String[] text) {
    if (promptListener != null)
      promptListener.onNames(text);
  }

  protected void onHostKeyVerify(byte[] blob, String hostKeyFP, String hostKeyFPAlg, String encoding, String hostKeyAlg, String error, boolean[] accept) {
    if (promptListener != null)
      promptListener.onStream(blob, hostKeyFP, hostKeyFPAlg, encoding, hostKeyAlg, error, accept);

  }

  @Override
  protected void onStatusMessage(String message) {
    if (promptListener != null) {
      promptListener.onStatus(message);
    }
  }

  @Override
  public void onAuthProgress(int progressId, String description, String data) {
    if (promptListener != null)
      promptListener.onProgress(progressId, description, data);
  }

  /*
   * prompt - a keyboard interactive prompt from the server - which should be presented to the user.
   */
  protected void onKeyboardPrompt(String name, String instructions, String prompt, String[] response, boolean bEcho) {
    if (promptListener != null)
      promptListener.onRecord(name, instructions, prompt, response, bEcho);
  }

  @Override
  protected void onHostKeyEvent(String publicKeyId, String encoded, byte[] data, boolean[] reject) {
    if (eventListener != null)
      eventListener.fireHostKeyEvent(publicKeyId, encoded, data, reject);
  }
}
