package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Sends EDI data over HTTP with AS2 headers, optionally signed, encrypted or compressed,
 * and verifies the returned MDN.
 */
public class AS2Sender extends HttpRequest implements ComponentEvents, FieldResolver
{
  // MIC of the outgoing message
  protected byte[] mic = null;

  public AttachmentPart ediSource = new AttachmentPart();

  // builds the XML for CEM requests and responses
  private CertExchangeXml certExchange = new CertExchangeXml();

  private String requestId = "";
  private String from = "";

  protected boolean sendEnabled = true;

  public String as2From = "";
  public String as2To = "";
  public String as2Version = "1.2";
  public String receiptTo = "";
  public String receiptOptions = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-256, sha1";

  // empty requests a synchronous receipt
  public String receiptDeliveryOption = "";

  public String contentType = "";

  // MDN returned for the message
  protected MimeMessage mdnMessage = null;

  protected MimeMessage messageBuffer = new MimeMessage();

  protected static String logAll = "all";
  protected static String logStatus = "status";
  protected static String logErrors = "errors";
  protected static String logRequest = "request";
  protected static String logPayload = "payload";
  protected static String logMdn = "mdn";
  protected static String logEtag = "etag";

  private String logOptions = AS2Sender.logAll;

  private boolean logHeadersSeparate = false;

  public String signatureAlgorithm = "";

  protected FileLogger logger = null;

  public String dataDir = "";

  public String authScheme = "";

  public int compression = 0;

  private Vector attachments = new Vector();

  public Certificate2 receiptCertificate = null;
  private Certificate2 altReceiptCertificate = null;
  private int receiptSignerCertType = 0;

  private String previousMessageId = "";

  public String encodedMessageId = "";

  public String messageId = "";

  private boolean hashLogNames = false;

  private boolean quoteEncodedMessageId = true;

  protected boolean messageIdFlag = false;

  private boolean binarySignature = false;

  // custom header names and their values, index for index
  private Vector headerNames = new Vector();
  private Vector headerValues = new Vector();

  public String subject = "";

  protected String debugInfo = "";

  protected String as2FromHeader = "AS2-From";
  protected String as2ToHeader = "AS2-To";
  protected String as2VersionHeader = "AS2-Version";
  protected String ediintFeaturesHeader = "EDIINT-Features";

  protected String ediintFeatures = "CEM, multiple-attachments, AS2-Reliability";

  protected boolean applyBase64 = false;

  private String[] standardHeaders = new String[16];

  protected String outgoingHeaders = "";

  private String lastSource = "";

  private boolean acceptAnySignerCert = false;

  private int sslAcceptServerCertType = 0;

  private BatchRequestBuilder multipartBuilder = null;

  protected SmimeEncoder cmsHelper = null;

  private String tempDir = "";

  private File tempFile = null;

  private boolean sendContentTransferEncoding = true;

  private long contentLength = 0;
  private boolean includeHeaders = true;

  private String messageHeaders = "";

  // 0=payload, 1=CEM request, 2=CEM response
  private int postMode = 0;

  private String customData = "";

  private boolean allowMdnWarnings = false;

  private boolean useQuotesInHeaders = true;
  private boolean normalizeMic = false;

  private boolean acceptAnyHashAlgorithm = false;

  private String requiredSignatureAlgorithms = "";

  private String rsaHashAlgorithm = "sha256";
  private String mgf1HashAlgorithm = "";
  private String oaepParams = "";

  private SignatureVerifier receiptVerifier = null;

  private TransferListener listener;

  // 0=none, 1=sha1, 2=md5, 3=sha-224, 4=sha-256, 5=sha-384, 6=sha-512
  private int micAlgorithm = 0;

  protected ByteBuilder requestHasher = null;
  protected ByteBuilder responseHasher = null;

  protected String inSituMyId = "";
  protected String dataDirPath = "";
  protected String inSituRequestDir = "";
  protected String inSituLogDir = "";
  protected String inSituStatusDir = "";
  protected String inSituArchiveDir = "";
  protected String inSituPayloadDir = "";

  public AS2Sender(Object listener, Object aclFrom)
  {
    super(listener, aclFrom);

    if (listener instanceof TransferListener)
    {
      this.listener = (TransferListener)listener;
    }

    logger = new FileLogger(this);

    multipartBuilder = new BatchRequestBuilder(null, aclFrom);

    cmsHelper = new SmimeEncoder(aclFrom);

    // Generated in the constructor so a message id exists before the first send.
    generateMessageId();

    // Must run after the header name fields are set, because their values are copied into the
    // list.
    initHeaderNames();

    setHttpVersion("1.1");

    setUserAgent("IPWorks EDI AS2Sender Component - www.vendor.example");
    setBufferSize(262144);

    logger.setNameTemplate("%Timestamp%-sent");
  }

  // headers that are written by the component itself rather than taken from the custom header list
  protected void initHeaderNames()
  {
    // The array has exactly 16 slots, so adding a name here also needs a larger array.
    int i = 0;
    standardHeaders[i++] = "Accept";
    standardHeaders[i++] = "From";
    standardHeaders[i++] = "Referer";
    standardHeaders[i++] = "Pragma";
    standardHeaders[i++] = "Date";
    standardHeaders[i++] = as2ToHeader;
    standardHeaders[i++] = as2FromHeader;
    standardHeaders[i++] = as2VersionHeader;
    standardHeaders[i++] = ediintFeaturesHeader;
    standardHeaders[i++] = "Subject";
    standardHeaders[i++] = "Message-Id";
    standardHeaders[i++] = "Disposition-Notification-To";
    standardHeaders[i++] = "Disposition-Notification-Options";
    standardHeaders[i++] = "Receipt-Delivery-Option";
    standardHeaders[i++] = "Host";
    standardHeaders[i++] = "Content-Length";
  }

  /**
   * Clears out all internal data from any prior uses of the component.
   */
  @Override
  public void reset()
    throws SshException
  {
    // reset does not restore logOptions, dataDir, the cipher settings or the custom flags set
    // through config.
    super.resetHttpState();

    mic = null;

    ediSource = new AttachmentPart();

    as2From = "";
    as2To = "";
    as2Version = "1.2";
    receiptTo = "";
    receiptOptions = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-256, sha1";

    receiptDeliveryOption = "";

    compression = 0;

    mdnMessage = null;

    previousMessageId = "";

    signatureAlgorithm = "";

    messageId = "";
    messageIdFlag = false;

    subject = "";

    lastSource = "";

    tempDir = "";

    setPostDataStream(null);

    setTimeout(60);

    requestId = "";
    from = "";

    headerNames = new Vector();
    headerValues = new Vector();

    multipartBuilder.reset();

    sendContentTransferEncoding = true;

    includeHeaders = true;
    messageHeaders = "";

    // A new id is generated, so previousMessageId, cleared above, cannot match it.
    generateMessageId();

    logger.setNameTemplate("%Timestamp%-sent");

    cmsHelper.resetState();

    receiptVerifier = null;
  }

  public void setAs2From(String as2From)
  {
    this.as2From = as2From;
  }

  public void setAs2To(String as2To)
  {
    this.as2To = as2To;
  }

  public String getAs2Version()
  {
    return as2Version;
  }

  public void setAs2Version(String as2Version)
  {
    this.as2Version = as2Version;
  }

  public int getCompression()
  {
    return compression;
  }

  /**
   * 0 for no compression, 1 for compressed content.
   */
  public void setCompression(int c)
    throws SshException
  {
    if (c != 0 && c != 1)
    {
      // Only 0 and 1 are accepted. Any other value is rejected before the field changes.
      throw new SshException(511, "Unsupported compression format.");
    }

    compression = c;
  }

  public String getEncryptionAlgorithm()
  {
    return cmsHelper.getCipherName();
  }

  public void setEncryptionAlgorithm(String cipher)
  {
    cmsHelper.setCipher(cipher);
  }

  public void setLogDirectory(String directory)
    throws SshException
  {
    logger.setDirectory(directory);
  }

  public String getLogOptions()
  {
    return logOptions;
  }

  public void setLogOptions(String options)
  {
    logOptions = options;
  }

  protected boolean isLogging(String item)
  {
    // Plain substring tests: "all" anywhere in the options turns on every category, and any option
    // text containing an item name turns that item on.
    return ((logOptions.indexOf(logAll) != -1) || (logOptions.indexOf(item) != -1));
  }

  /**
   * The directory holding the verification data of messages that asked for an asynchronous MDN.
   */
  public String getDataDir()
  {
    return dataDir;
  }

  public void setDataDir(String directory)
    throws SshException
  {
    // dataDir is cleared first, so an empty argument or a failure leaves it empty. Async MDN data
    // is then neither written nor read.
    dataDir = "";
    if (directory.equals(""))
    {
      return;
    }

    try
    {
      dataDir = (new File(directory)).getCanonicalPath();
      if (!dataDir.endsWith("" + File.separatorChar))
      {
        dataDir += File.separatorChar;
      }
      if (!(new File(dataDir)).exists())
      {
        (new File(dataDir)).mkdirs();
      }
    }
    catch (Exception ex)
    {
      throw new SshException(614, SshException.describe(ex));
    }
  }

  public String getReceiptDeliveryOption()
  {
    return receiptDeliveryOption;
  }

  public void setReceiptDeliveryOption(String opt)
  {
    receiptDeliveryOption = opt;
  }

  public String getReceiptOptions()
  {
    return receiptOptions;
  }

  /**
   * Accepts either full MDN options or just a hash algorithm name, which is expanded into MDN options.
   */
  public void setReceiptOptions(String options)
  {
    // Only an exact hash name is expanded to full MDN options. Any other text is stored as given.
    if (options.toLowerCase().equals("sha1") || options.toLowerCase().equals("sha-1"))
    {
      options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha1";
    }
    else if (options.toLowerCase().equals("md5"))
    {
      options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, md5";
    }
    else if (options.toLowerCase().equals("sha-256"))
    {
      options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-256";
    }
    else if (options.toLowerCase().equals("sha-384"))
    {
      options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-384";
    }
    else if (options.toLowerCase().equals("sha-512"))
    {
      options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-512";
    }
    else if (options.toLowerCase().equals("sha-224"))
    {
      options = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-224";
    }

    receiptOptions = options;
  }

  public void setReceiptTo(String receiptTo)
  {
    this.receiptTo = receiptTo;
  }

  /**
   * Sets the MIC of the original message, given as lines of "value, algorithm".
   */
  public void setMic(String mic)
    throws SshException
  {
    if (mic.equals(""))
    {
      this.mic = null;
    }
    else
    {
      // Each CRLF-separated line is parsed. When several are given, the last line sets mic and
      // micAlgorithm. A line with an unknown algorithm throws, even if earlier lines were valid.
      StringTokenizer st = new StringTokenizer(mic, "\r\n");
      while (st.hasMoreTokens())
      {
        String tok = st.nextToken();
        if (tok.endsWith(", sha1"))
        {
          micAlgorithm = 1;
          this.mic = StringUtil.toBytes(tok.substring(0, tok.toLowerCase().indexOf(", sha1")));
        }
        else if (tok.endsWith(", sha-1"))
        {
          micAlgorithm =  1;
          this.mic = StringUtil.toBytes(tok.substring(0, tok.toLowerCase().indexOf(", sha-1")));
        }
        else if (tok.endsWith(", md5"))
        {
          micAlgorithm = 2;
          this.mic = StringUtil.toBytes(tok.substring(0, tok.toLowerCase().indexOf(", md5")));
        }
        else if (tok.endsWith(", sha-256"))
        {
          micAlgorithm = 4;
          this.mic = StringUtil.toBytes(tok.substring(0, tok.toLowerCase().indexOf(", sha-256")));
        }
        else if (tok.endsWith(", sha-384"))
        {
          micAlgorithm = 5;
          this.mic = StringUtil.toBytes(tok.substring(0, tok.toLowerCase().indexOf(", sha-384")));
        }
        else if (tok.endsWith(", sha-512"))
        {
          micAlgorithm = 6;
          this.mic = StringUtil.toBytes(tok.substring(0, tok.toLowerCase().indexOf(", sha-512")));
        }
        else if (tok.endsWith(", sha-224"))
        {
          micAlgorithm = 3;
          this.mic = StringUtil.toBytes(tok.substring(0, tok.toLowerCase().indexOf(", sha-224")));
        }
        else
        {
          String message = "Unrecognized or absent hashing algorithm name in MIC value " + tok;
          throw new SshException(524, message);
        }
      }
    }
  }

  /**
   * Returns the MIC of the outbound message as "value, algorithm".
   */
  public String getMic()
  {
    String str = "";
    // Before a send finishes, the MIC is taken from the encoder.
    if (mic == null && cmsHelper != null)
    {
      mic = cmsHelper.getMimeBytes();
    }

    if (mic != null)
    {
      str += StringUtil.bytesToString(mic);
      if (micAlgorithm == 2)
      {
        str += ", md5" + "\r\n";
      }
      else if (micAlgorithm == 1)
      {
        str += ", sha1" + "\r\n";
      }
      else if (micAlgorithm == 4)
      {
        str += ", sha-256" + "\r\n";
      }
      else if (micAlgorithm == 5)
      {
        str += ", sha-384" + "\r\n";
      }
      else if (micAlgorithm == 6)
      {
        str += ", sha-512" + "\r\n";
      }
      else if (micAlgorithm == 3)
      {
        str += ", sha-224" + "\r\n";
      }
    }

    return str;
  }

  /**
   * With SSLAcceptServerCertType 1 the certificate is only stored here instead of being passed on.
   */
  @Override
  public void setSslAcceptServerCert(Certificate2 cert)
    throws SshException
  {
    // With type 1 the certificate is stored here and is not passed to the HTTP layer.
    if (sslAcceptServerCertType == 1)
    {
      sslServerCert = cert;
    }
    else
    {
      super.setSslAcceptServerCert(cert);
    }
  }

  @Override
  public Certificate2 getSslAcceptServerCert()
  {
    if (sslAcceptServerCertType == 1)
    {
      return sslServerCert;
    }
    else
    {
      return super.getSslAcceptServerCert();
    }
  }

  public void parseMdn(MimeMessage rmesg)
  {
    mdnMessage = rmesg;

    try
    {
      Vector headers = new Vector();
      // Swapped on purpose: the MDN comes from the partner, so its AS2-From is our AS2To and its
      // AS2-To is our AS2From.
      HttpHeaders.parseInto(headers, mdnMessage.getHeaders());

      // the MDN comes from the partner, so its AS2-From is our AS2To and vice versa
      as2To = unquoteHeader(HeaderUtil.headerValue(headers, as2FromHeader));
      as2From = unquoteHeader(HeaderUtil.headerValue(headers, as2ToHeader));

      messageId = mdnMessage.getOriginalMessageId();
      // With HashLogNames the encoded id is the SHA1 hash of the message id, matching the name the
      // async MDN data file was written under.
      if (hashLogNames)
      {
        encodedMessageId = sha1Base64(messageId);
      }
    }
    catch (Exception ex)
    {
      // The log file is opened here because parsing can happen before any send has opened it.
      if (!logger.isOpen() && !logger.isCreated())
      {
        logger.openLogFile();
      }

      String message = "Could not parse incoming message as an MDN: " + SshException.describe(ex);
      if (isLogging(logStatus))
      {
        logger.write(".log", message);
      }
      if (isLogging(logErrors))
      {
        logger.write(".err", message);
      }
      if (isLogging(logMdn))
      {
        logger.writeBytes(".mdn", StringUtil.asciiBytes(mdnMessage.getHeaders() + "\r\n"));
        logger.writeBytes(".mdn", mdnMessage.getBody());
      }

      throw new SshException(611, "Message was not a valid Message Disposition Notification.");
    }

    // The parse succeeded, but an MDN without an original message id is still rejected below.
    if (messageId != null && !messageId.equals(""))
    {
      return;
    }

    String message = "Could not parse Message Id in MDN.";
    if (!logger.isOpen() && !logger.isCreated())
    {
      logger.openLogFile();
    }

    if (isLogging(logStatus))
    {
      logger.write(".log", message);
    }
    if (isLogging(logErrors))
    {
      logger.write(".err", message);
    }
    if (isLogging(logMdn))
    {
      logger.writeBytes(".mdn", StringUtil.asciiBytes(mdnMessage.getHeaders() + "\r\n"));
      logger.writeBytes(".mdn", mdnMessage.getBody());
    }
    throw new SshException(611, "Was not able to find a MessageId.");
  }

  /**
   * The certificates used to encrypt the outgoing data.
   */
  public Vector getRecipients()
  {
    return cmsHelper.getRecipients();
  }

  public String getSignatureAlgorithm()
  {
    return signatureAlgorithm;
  }

  /**
   * Sets the signing algorithm; a recognized algorithm also selects the matching MDN options.
   */
  public void setSignatureAlgorithm(String cipher)
    throws SshException
  {
    try
    {
      signatureAlgorithm = AlgorithmParser.parseAlgorithm(cipher);
    }
    catch (SshException ex)
    {
      throw new SshException(601, "Unsupported signature algorithm.");
    }

    // A recognized algorithm also replaces receiptOptions with the matching MDN options, so
    // setting ReceiptOptions afterwards overrides this.
    if (signatureAlgorithm.length() > 0)
    {
      setReceiptOptions(signatureAlgorithm);
    }
  }

  public Certificate2 getSigningCertificate()
  {
    return cmsHelper.getSigner();
  }

  public boolean isAcceptAnySignerCert()
  {
    return acceptAnySignerCert;
  }

  public void setAcceptAnySignerCert(boolean acceptAnySignerCert)
  {
    this.acceptAnySignerCert = acceptAnySignerCert;
  }

  public void setUsePss(boolean usePss)
  {
    cmsHelper.setUsePss(usePss);
  }

  public void setUseOaep(boolean useOaep)
  {
    cmsHelper.setUseOaep(useOaep);
  }

  public String getSubject()
  {
    return subject;
  }

  public void setSubject(String subj)
  {
    this.subject = subj;
  }

  public void setLastSource(String source)
  {
    lastSource = source;
  }

  public void setAuthScheme(String scheme)
  {
    authScheme = scheme;
  }

  public String getLogFilename()
  {
    return logger.getFilename();
  }

  public void setLogFilename(String nameTemplate)
  {
    logger.setNameTemplate(nameTemplate);
  }

  public void setRsaHashAlgorithm(String algo)
  {
    rsaHashAlgorithm = algo;
  }

  public String getRsaHashAlgorithm()
  {
    return rsaHashAlgorithm;
  }

  public String getMgf1HashAlgorithm() {
    return mgf1HashAlgorithm;
  }

  public void setMgf1HashAlgorithm(String algo) {
    mgf1HashAlgorithm = algo;
  }

  public void setOaepParams(String algo) {
    oaepParams = algo;
  }

  public String getOaepParams() {
    return oaepParams;
  }

  private void generateMessageId()
  {
    String left = StringUtil.randomId();
    String right = StringUtil.randomId();
    messageId = left + "@" + right;
    messageIdFlag = false;
  }

  // keeps the part after '@' and replaces the part before it
  private void refreshMessageId()
  {
    try
    {
      String left = StringUtil.randomId();
      // Keeps the "@" and everything after it. With no "@" in messageId, indexOf gives -1,
      // substring throws, and a new id is generated instead.
      messageId = left + messageId.substring(messageId.indexOf((int)'@'));
      messageIdFlag = false;
    }
    catch (Exception ex)
    {
      generateMessageId();
    }
  }

  @Override
  public void onWarning(int statusCode, String description)
  {
    if (listener != null)
    {
      listener.onWarning(statusCode, description);
    }
  }

  @Override
  public void onInfo(int statusCode, String description)
  {
    if (listener != null)
    {
      listener.onInfo(statusCode, description);
    }
  }

  @Override
  public void onStatus(int cancel, String s)
  {
    if (listener != null)
    {
      listener.onStatus(cancel, s);
    }
  }

  @Override
  public void onEvent(String s, String s1)
  {
    if (listener != null)
    {
      listener.onEvent(s, s1);
    }
  }

  @Override
  public void setLogLevel(int level)
  {
    if (listener != null)
    {
      listener.setLogLevel(level);
    }
  }

  @Override
  public void setDebugLevel(int level)
  {
    if (listener != null)
    {
      listener.setDebugLevel(level);
    }
  }

  @Override
  public void onBinary(int direction, long bytesTransferred, int percentDone, byte[] text)
  {
    if (listener != null)
    {
      listener.onBinary(direction, bytesTransferred, percentDone, text);
    }
  }

  @Override
  public void onPayload(String direction, byte[] data)
  {
    if (listener != null)
    {
      listener.onPayload(direction, data);
    }
  }

  // also writes the negotiated SSL parameters to the status log
  @Override
  public void onConnectionStatus(String text)
  {
    super.onConnectionStatus(text);
    // Only status text raised on the connection thread is copied to the log, starting at the SSL
    // parameters part.
    if (connectionThread != null)
    {
      if (CommonUtil.currentThread() == connectionThread)
      {
        if (isLogging(logStatus))
        {
          if (text.contains("Negotiated SSL parameters"))
          {
            text = text.substring(text.indexOf("Negotiated SSL parameters"));
            logger.write(".log", "\r\n" + text + "\r\n");
          }
        }
      }
    }
  }

  @Override
  public void configure(String cfg, String powerMin, boolean isBeta, boolean isServer, boolean setEn)
  {
  }

  @Override
  public void onNotification(String eventNumber, String eventSubCode, String eventMessage, String errorLine)
  {
  }

  @Override
  public void onMessagePart(String message, String header, String payload, byte[]sentBytes)
  {
    if (this.listener != null)
    {
      this.listener.onMessagePart(message, header, payload, sentBytes);
    }
  }

  // response data also goes to the response hasher
  @Override
  public void onResponseHeaders(byte[] message, boolean frame)
  {
    if (responseHasher != null)
    {
      responseHasher.append(message);
      // When frame is set a line terminator is appended, so the hashed response matches the bytes
      // on the wire.
      if (frame)
      {
        responseHasher.append(getLineTerminator());
      }
    }

    super.onResponseHeaders(message, frame);
  }

  // request data also goes to the request hasher
  @Override
  public void onRequestHeaders(int direction, byte[] message)
  {
    if (requestHasher != null)
    {
      requestHasher.append(message);
    }

    super.onRequestHeaders(direction, message);
  }

  /**
   * Returns the index of the custom header, or -1 if it is not set.
   */
  public int indexOfHeader(String header)
  {
    for (int i = 0; i < headerNames.size(); i++)
    {
      if (header.equalsIgnoreCase((String)headerNames.elementAt(i)))
      {
        return i;
      }
    }
    return -1;
  }

  private boolean isStandardHeader(String name)
  {
    boolean match = false;
    for (int i = 0; i < standardHeaders.length; i++)
    {
      if (name.equalsIgnoreCase(standardHeaders[i]))
      {
        match = true;
        break;
      }
    }

    return match;
  }

  // passes custom headers that the HTTP layer handles itself on to it
  private void applyHeaders()
  {
    int idx = indexOfHeader("Accept");
    if (idx != -1)
    {
      setAccept((String)(headerValues.elementAt(idx)));
    }

    idx = indexOfHeader("From");
    if (idx != -1)
    {
      setFrom((String)(headerValues.elementAt(idx)));
    }

    idx = indexOfHeader("Referer");
    if (idx != -1)
    {
      setReferer((String)(headerValues.elementAt(idx)));
    }

    idx = indexOfHeader("Pragma");
    if (idx != -1)
    {
      setPragma((String)(headerValues.elementAt(idx)));
    }
  }

  public String buildHeaders()
  {
    String bodyMessageHeaders = "";

    // An empty AS2-To header name suppresses all AS2 identity headers, the Date, the Subject and
    // the Message-Id.
    if (!as2ToHeader.equals(""))
    {
      bodyMessageHeaders += HeaderUtil.formatHeader(as2ToHeader, quoteIfNeeded(as2To));
      bodyMessageHeaders += HeaderUtil.formatHeader(as2FromHeader, quoteIfNeeded(as2From));
      bodyMessageHeaders += HeaderUtil.formatHeader(as2VersionHeader, as2Version);
      bodyMessageHeaders += HeaderUtil.formatHeader(ediintFeaturesHeader, ediintFeatures);

      // A custom Date header overrides the generated one. Its value is used here because Date is a
      // standard header and is skipped in the loop below.
      int idx = indexOfHeader("Date");
      if (idx == -1)
      {
        bodyMessageHeaders += HeaderUtil.formatHeader("Date", formatHttpDate());
      }
      else
      {
        bodyMessageHeaders += HeaderUtil.formatHeader("Date", (String)(headerValues.elementAt(idx)));
      }
      bodyMessageHeaders += HeaderUtil.formatHeader("Subject", subject);
      bodyMessageHeaders += HeaderUtil.formatHeader("Message-Id", "<" + messageId + ">");
    }

    // Disposition-Notification-To is always passed to formatHeader, even when receiptTo is empty.
    // The options headers are added only when a receipt is requested.
    bodyMessageHeaders += HeaderUtil.formatHeader("Disposition-Notification-To", receiptTo);
    if (!receiptTo.equals(""))
    {
      bodyMessageHeaders += HeaderUtil.formatHeader("Disposition-Notification-Options", receiptOptions);
      bodyMessageHeaders += HeaderUtil.formatHeader("Receipt-delivery-option", receiptDeliveryOption);
    }

    for (int i = 0; i < headerNames.size(); i++)
    {
      // Custom headers with a standard name are skipped, so they never duplicate a header written
      // by the component.
      if (!isStandardHeader((String)headerNames.elementAt(i)))
      {
        bodyMessageHeaders += HeaderUtil.formatHeader((String)headerNames.elementAt(i), (String)(headerValues.elementAt(i)));
      }
    }

    return bodyMessageHeaders;
  }

  private void resolveSignatureAlgorithm()
  {
    if (signatureAlgorithm.equals(""))
    {
      signatureAlgorithm = detectHashAlgorithm(receiptOptions, "sha-256");
    }

    signatureAlgorithm = signatureAlgorithm.toLowerCase();
  }

  // returns the hash algorithm named first in the text, or the default if none is named
  public static String detectHashAlgorithm(String hashSpecified, String defaultAlgorithm)
  {
    if (hashSpecified != null && hashSpecified.length() > 0)
    {
      hashSpecified = hashSpecified.toLowerCase();

      // "sha-1" is searched only when "sha1" is absent, and each hyphenated form likewise before
      // its plain form, so each algorithm has at most one index.
      int sha1 = hashSpecified.indexOf("sha1");
      if (sha1 < 0)
      {
        sha1 = hashSpecified.indexOf("sha-1");
      }
      int md5 = hashSpecified.indexOf("md5");

      int sha256 = hashSpecified.indexOf("sha-256");
      if (sha256 == -1)
      {
        sha256 = hashSpecified.indexOf("sha256");
      }

      int sha384 = hashSpecified.indexOf("sha-384");
      if (sha384 == -1)
      {
        sha384 = hashSpecified.indexOf("sha384");
      }

      int sha512 = hashSpecified.indexOf("sha-512");
      if (sha512 == -1)
      {
        sha512 = hashSpecified.indexOf("sha512");
      }

      int sha224 = hashSpecified.indexOf("sha-224");
      if (sha224 == -1)
      {
        sha224 = hashSpecified.indexOf("sha224");
      }

      // frontMost keeps the smallest index of any name found. When none is found it stays at
      // Integer.MAX_VALUE, matches no branch below, and the final return gives the default. For
      // example, the default receipt options "...micalg=optional, sha-256, sha1" give "sha-256",
      // because it comes before "sha1" in the text.
      int frontMost = sha1;
      if (frontMost == -1)
      {
        frontMost = Integer.MAX_VALUE;
      }
      if (md5 != -1)
      {
        frontMost = Math.min(frontMost, md5);
      }
      if (sha256 != -1)
      {
        frontMost = Math.min(frontMost, sha256);
      }
      if (sha384 != -1)
      {
        frontMost = Math.min(frontMost, sha384);
      }
      if (sha512 != -1)
      {
        frontMost = Math.min(frontMost, sha512);
      }
      if (sha224 != -1)
      {
        frontMost = Math.min(frontMost, sha224);
      }

      if (frontMost == -1)
      {
        return defaultAlgorithm;
      }
      else if (frontMost == sha1)
      {
        return "sha1";
      }
      else if (frontMost == md5)
      {
        return "md5";
      }
      else if (frontMost == sha256)
      {
        return "sha-256";
      }
      else if (frontMost == sha384)
      {
        return "sha-384";
      }
      else if (frontMost == sha512)
      {
        return "sha-512";
      }
      else if (frontMost == sha224)
      {
        return "sha-224";
      }
    }

    return defaultAlgorithm;
  }

  private void selectMicAlgorithm()
  {
    // Stays 0 (no MIC) when there is neither a signing certificate nor a receipt request, or when
    // the algorithm name is not recognized.
    micAlgorithm = 0;
    // a MIC is only needed when signing or when a receipt is requested
    if (getSigningCertificate() != null ||
        (!receiptTo.equals("") && !receiptOptions.equals("")))
    {
      String suggestedHash = signatureAlgorithm.toLowerCase();

      if (suggestedHash.equals("sha1"))
      {
        micAlgorithm = 1;
      }
      else if (suggestedHash.equals("md5"))
      {
        micAlgorithm = 2;
      }
      else if (suggestedHash.equals("sha-256"))
      {
        micAlgorithm = 4;
      }
      else if (suggestedHash.equals("sha-384"))
      {
        micAlgorithm = 5;
      }
      else if (suggestedHash.equals("sha-512"))
      {
        micAlgorithm = 6;
      }
      else if (suggestedHash.equals("sha-224"))
      {
        micAlgorithm = 3;
      }
    }
  }

  static String timestampLine()
  {
    String out = "";
    out += "---TIMESTAMP " + DateFormatter.formatNow("EEE, d MMM yyyy HH:mm:ss Z") + " [" + System.currentTimeMillis() + "]---\r\n";
    return out;
  }

  static String formatHttpDate()
  {
    // The HTTP date is always in GMT, with a root-locale format, so day and month names do not
    // depend on the platform locale.
    DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", (new Locale("")));
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return dateFormat.format(new Date());
  }

  // checks the disposition of the MDN and optionally its MIC and original message id
  private void validateMdn(boolean checkMic, boolean checkMessageId)
    throws SshException
  {
    Vector headers = new Vector();
    HttpHeaders.parseInto(headers, mdnMessage.getTextBody());
    String disposition = HeaderUtil.headerValue(headers, "Disposition");
    mdnMessage.setResult(disposition);

    String err = disposition.toLowerCase();

    // "failed/" is 7 characters, so msgStr starts right after it. It is compared to the known
    // failure texts ignoring case.
    int msg = err.indexOf("failed/");
    if (msg != -1)
    {
      String msgStr = disposition.substring(msg + 7);
      if (msgStr.equalsIgnoreCase("Failure: unsupported format"))
      {
        throw new SshException(600, "MDN Error: Unsupported signing protocol");
      }
      else if (msgStr.equalsIgnoreCase("Failure: unsupported MIC-algorithms"))
      {
        throw new SshException(601, "MDN Error: Unsupported MIC algorithms");
      }
      else
      {
        throw new SshException(602, "MDN Error: " + msgStr);
      }
    }

    // The error, failure and warning forms all contain "processed", so they must be tested before
    // the bare "processed" check below. Otherwise they would pass as success.
    msg = err.indexOf("processed/error");
    if (msg != -1)
    {
      // "processed/" is 10 characters, so msgStr starts at the modifier. For example,
      // "processed/error: decryption-failed" gives "error: decryption-failed", which matches
      // "Error: decryption-failed" ignoring case.
      String msgStr = disposition.substring(msg + 10);
      if (msgStr.equalsIgnoreCase("Error: decryption-failed"))
      {
        throw new SshException(611, "MDN Error: Decryption failed.");
      }
      else if (msgStr.equalsIgnoreCase("Error: authentication-failed"))
      {
        throw new SshException(612, "MDN Error: Authentication failed.");
      }
      else if (msgStr.equalsIgnoreCase("Error: integrity-check-failed"))
      {
        throw new SshException(613, "MDN Error: Could not verify content integrity.");
      }
      else if (msgStr.equalsIgnoreCase("Error: unexpected-processing-error"))
      {
        throw new SshException(614, "MDN Error: Unexpected processing error.");
      }
      else
      {
        throw new SshException(615, "MDN Error: " + msgStr);
      }
    }

    msg = err.indexOf("processed/failure");
    if (msg != -1)
    {
      String msgStr = disposition.substring(msg + 10);
      throw new SshException(602, "MDN Error: " + msgStr);
    }

    msg = err.indexOf("processed");
    if (msg == -1)
    {
      throw new SshException(611, "Unable to parse MDN. Disposition: " + disposition);
    }

    if (checkMic)
    {
      // the value has the form "<mic>, <algorithm>"
      String micHeader = HeaderUtil.headerValue(headers, "Received-Content-MIC");

      if (micHeader.equals(""))
      {
        throw new SshException(521, "A Message Integrity Check was requested, but not provided in the MDN.");
      }
      else
      {
        int comma = micHeader.indexOf(',');
        if (comma == -1)
        {
          throw new SshException(523, "Unable to parse Message Integrity Check.");
        }
        String algo = micHeader.substring(comma + 1).trim().toLowerCase();
        String receivedMic = micHeader.substring(0, comma).trim();

        String hash = "<not calculated for this algorithm>";

        // Maps names like "sha2_256" (exactly 8 characters) to "sha-256" before the comparison
        // below.
        if (algo.length() == 8 && algo.startsWith("sha2_"))
        {
          algo = algo.replace("sha2_", "sha-");
        }

        if (algo.equalsIgnoreCase("sha1") || algo.equalsIgnoreCase("sha-1"))
        {
          // The returned algorithm must match the one the MIC was computed with. A mismatch is
          // reported as an unexpected algorithm, not as a wrong MIC.
          if (mic == null || micAlgorithm != 1)
          {
            throw new SshException(524, "Unexpected SHA1 hashing algorithm used. (Check MDNOptions.)");
          }
          hash = StringUtil.bytesToString(mic);
        }
        else if (algo.equalsIgnoreCase("md5"))
        {
          if (mic == null || micAlgorithm != 2)
          {
            throw new SshException(524, "Unexpected MD5 hashing algorithm used. (Check MDNOptions.)");
          }
          hash = StringUtil.bytesToString(mic);
        }
        else if (algo.equalsIgnoreCase("sha-256") || algo.equalsIgnoreCase("sha256"))
        {
          if (mic == null || micAlgorithm != 4)
          {
            throw new SshException(524, "Unexpected SHA-256 hashing algorithm used. (Check MDNOptions.)");
          }
          hash = StringUtil.bytesToString(mic);
        }
        else if (algo.equalsIgnoreCase("sha-384") || algo.equalsIgnoreCase("sha384"))
        {
          if (mic == null || micAlgorithm != 5)
          {
            throw new SshException(524, "Unexpected SHA-384 hashing algorithm used. (Check MDNOptions.)");
          }
          hash = StringUtil.bytesToString(mic);
        }
        else if (algo.equalsIgnoreCase("sha-512") || algo.equalsIgnoreCase("sha512"))
        {
          if (mic == null || micAlgorithm != 6)
          {
            throw new SshException(524, "Unexpected SHA-512 hashing algorithm used. (Check MDNOptions.)");
          }
          hash = StringUtil.bytesToString(mic);
        }
        else if (algo.equalsIgnoreCase("sha-224") || algo.equalsIgnoreCase("sha224"))
        {
          if (mic == null || micAlgorithm != 3)
          {
            throw new SshException(524, "Unexpected SHA-224 hashing algorithm used. (Check MDNOptions.)");
          }
          hash = StringUtil.bytesToString(mic);
        }
        else
        {
          String message = "Unsupported " + algo + " hashing algorithm used.";
          throw new SshException(524, message);
        }

        // The values are compared as exact strings, so any whitespace or encoding difference
        // counts as a mismatch.
        if (!hash.equals(receivedMic))
        {
          String message = "The Message Integrity Check returned by the server is incorrect. Expected: " + hash + "; Received : " + receivedMic;
          throw new SshException(522, message);
        }
      }
    }

    if (checkMessageId)
    {
      String messageId = HeaderUtil.headerValue(headers, "Original-Message-ID");
      // Angle brackets are stripped so the value compares with messageId, which is stored without
      // them.
      if (messageId.startsWith("<"))
      {
        messageId = messageId.substring(1);
      }
      if (messageId.endsWith(">"))
      {
        messageId = messageId.substring(0, messageId.length() - 1);
      }

      if (!messageId.equals(this.messageId))
      {
        String message = "The Message ID returned by the server does not match. Expected: " + this.messageId + "; Received: " + messageId;
        throw new SshException(522, message);
      }
    }

    // duplicate-document warnings are always accepted
    if (allowMdnWarnings == false)
    {
      msg = err.indexOf("processed/warning");
      if (msg != -1)
      {
        String msgStr = disposition.substring(msg + 10);
        if (!msgStr.equalsIgnoreCase("Warning: duplicate-document"))
        {
          if (msgStr.equalsIgnoreCase("Warning: authentication-failed, processing continued"))
          {
            throw new SshException(621, "MDN Warning: Authentication failed, processing continued by receiver.");
          }
          throw new SshException(622, "MDN Warning: " + msgStr);
        }
      }
    }
  }

  private void loadMdnFile(String fileName)
    throws SshException
  {
    InputStream is = null;
    ByteBuilder bb = new ByteBuilder();

    try
    {
      is = new FileInputStream(fileName);

      // Reads until read returns 0 or less.
      byte[] data = new byte[4096];
      int n = is.read(data);
      while (n > 0)
      {
        bb.appendRange(data, 0, n);
        n = is.read(data);
      }
    }
    catch (SshException ex2)
    {
      throw ex2;
    }
    catch(Exception ex)
    {
      String message = "Failed to process MDN file (" + SshException.describe(ex) + ").";
      throw new SshException(305, message);
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
          is = null;
        }
        catch (Exception ex)
        {
        }
      }
    }

    // headers and body are separated by CRLFCRLF
    int nlIndex = bb.indexOf(ConfigurableProcessor.bSeparatorArray);

    // A separator at index 0, meaning no headers, is treated like a missing one.
    if (nlIndex > 0)
    {
      String mdnStr = StringUtil.decodeText(bb.copyRange(0, nlIndex));
      byte[] body = bb.copyFrom(nlIndex + ConfigurableProcessor.bSeparatorArray.length);
      MimeMessage mm = new MimeMessage(mdnStr, body, false);
      parseMdn(mm);
      return;
    }

    String message = "Cannot find headers separator(CRLFCRLF) of MDN file.";
    throw new SshException(305, message);
  }

  // verifies the signature and contents of the received MDN
  private void checkReceipt(boolean checkMic, boolean checkMessageId)
    throws SshException
  {
    SshException mdnException = null;

    if (isLogging(logMdn))
    {
      logger.write(".log", timestampLine());
      logger.writeBytes(".mdn", StringUtil.asciiBytes(mdnMessage.getHeaders() + "\r\n"));
      logger.writeBytes(".mdn", mdnMessage.getBody());
    }

    // An MDN is expected when a MIC check is asked for, or when a receipt was requested with no
    // async delivery option, meaning the MDN comes back in the HTTP reply.
    boolean mdnIsExpected = checkMic || (!receiptTo.equals("") && receiptDeliveryOption.equals(""));

    boolean signedMdnIsExpected = (mdnIsExpected && receiptOptions.toLowerCase().indexOf("signed-receipt-protocol") !=  -1);

    // The MIC is checked only when the message id is not: from getMicAndVerifyReceipt (true, true)
    // this is false, and the MIC is returned to the caller instead.
    boolean checkSignatureMicAlgo = (!checkMessageId &&  mdnMessage.isMultipartSigned() && signedMdnIsExpected && (receiptOptions.toLowerCase().indexOf("signed-receipt-micalg") != -1));

    // Signature problems are held in mdnException rather than thrown at once, so only an
    // unsupported signature format aborts before the disposition check.
    if (!mdnMessage.isMultipartSigned())
    {
      if (signedMdnIsExpected)
      {
        mdnException = new SshException(531, "The receipt was unsigned, and a signed receipt was expected.");
      }
    }
    else
    {
      String protocol = mdnMessage.getProtocol();
      if (protocol.equalsIgnoreCase("application/pkcs7-signature") || protocol.equalsIgnoreCase("application/x-pkcs7-signature"))
      {
        try
        {
          receiptVerifier = new SignatureVerifier(this, runtimeContext, new ByteArrayOutputStream(), true);

          receiptVerifier.setKeyStore(getCertStore());
          receiptVerifier.setNormalizeMic(normalizeMic);
          receiptVerifier.setAcceptAnyHash(acceptAnyHashAlgorithm);
          receiptVerifier.setRequiredAlgorithms(requiredSignatureAlgorithms);

          // without receipt certificates, fall back to the first encryption certificate
          Vector verifyCerts = new Vector();
          if (receiptCertificate == null && altReceiptCertificate == null)
          {
            if (cmsHelper.getRecipients().size() > 0)
            {
              verifyCerts.add(cmsHelper.getRecipients().get(0));
            }
          }
          else
          {
            if (receiptCertificate != null)
            {
              verifyCerts.add(receiptCertificate);
            }
            if (altReceiptCertificate != null)
            {
              verifyCerts.add(altReceiptCertificate);
            }
          }
          receiptVerifier.setCertificates(verifyCerts);

          // The verifier receives the raw MDN headers and body as received. Any change to them
          // before this point breaks signature verification.
          receiptVerifier.verify(mdnMessage.getHeaders(), new ByteArrayInputStream(mdnMessage.getBody()));

          // With no configured certificate and no signer identified, the signature is only
          // self-consistent. It is accepted only when acceptAnySignerCert is set.
          if (receiptCertificate == null && altReceiptCertificate == null && receiptVerifier.getSigner() == null)
          {
            if (!acceptAnySignerCert)
            {
              mdnException = new SshException(532, "Signature could be verified using the certificate included in the response, but authenticity could not be established.");
            }
          }

          // Overwrites the configured receipt certificate with the signer actually found. Later
          // verifications on this instance will use it.
          receiptCertificate = receiptVerifier.getSigner();
        }
        catch (SshException ex)
        {
          String message = "The receipt signature could not be verified: " + ex.getMessage();
          mdnException = new SshException(ex, 532, message);
        }
      }
      else
      {
        String message = "The receipt is signed with an unsupported signature format: " + mdnMessage.getProtocol();
        throw new SshException(502, message);
      }
    }

    // The disposition is validated only when the signature checks did not already fail, so the
    // first error found is the one thrown.
    if (mdnException == null)
    {
      if (mdnMessage.getTextBody().length() > 0)
      {
        if (!receiptTo.equals("") || checkMic)
        {
          try
          {
            validateMdn(checkSignatureMicAlgo, true);
          }
          catch (SshException ex)
          {
            mdnException = ex;
          }
        }
      }
      else
      {
        if (mdnIsExpected)
        {
          mdnException = new SshException(533, "An MDN was expected in the HTTP reply, but was not returned.");
        }
      }
    }

    if (mdnException != null)
    {
      throw mdnException;
    }
  }

  // verifies the MDN and returns the MIC value it reports
  String getMicAndVerifyReceipt()
  {
    if (mdnMessage == null)
    {
      throw new SshException(533, "No MDN was specified.");
    }

    // restore the MIC, MDN options and custom data saved when the message was sent
    if (!dataDir.equals(""))
    {
      try
      {
        encodedMessageId = mdnMessage.getOriginalMessageId();
        if (hashLogNames)
        {
          encodedMessageId = sha1Base64(encodedMessageId);
        }

        File mdnInfo = new File(dataDir, encodedMessageId);
        String baseDir = (new File(dataDir)).getCanonicalPath();
        if (!baseDir.endsWith(File.separator))
        {
          baseDir += File.separator;
        }
        // Canonical paths keep the lookup inside dataDir. A message id containing "../" resolves
        // outside baseDir and is rejected like a missing file.
        if (!mdnInfo.getCanonicalPath().startsWith(baseDir) || !mdnInfo.exists())
        {
          throw new SshException(615, "The AysncMDNInfoDir was set, but the file corresponding to the incoming message could not be found. Please set the OriginalContentMIC and OriginalMDNOptions and try again.");
        }

        XmlResponseReader vReader = new XmlResponseReader(null, this);
        vReader.setStrict(true);
        vReader.setSource(mdnInfo.getCanonicalPath());

        if (vReader.hasNode("/AsyncMDNVerificationData/CustomData"))
        {
          customData = vReader.getText();
        }

        vReader.selectNode("/AsyncMDNVerificationData/OriginalContentMIC");
        String origMic = vReader.getText();
        if (origMic != null)
        {
          setMic(origMic);
        }

        vReader.selectNode("/AsyncMDNVerificationData/OriginalMDNOptions");
        String origOptions = vReader.getText();
        if (origOptions != null)
        {
          setReceiptOptions(origOptions);
        }
      }
      catch (Exception ex)
      {
        throw new SshException(614, SshException.describe(ex));
      }
    }

    debugInfo += "[AS2Sender] VerifyReceipt called.\r\n";
    debugInfo += "[AS2Sender] AS2From: " + as2From + "\r\n";
    debugInfo += "[AS2Sender] AS2To: " + as2To + "\r\n";

    if (!logger.isOpen() && !logger.isCreated())
    {
      logger.openLogFile();
    }

    if (isLogging(logStatus))
    {
      logger.write(".log", "MDN verification requested." + "\r\n");
      logger.write(".log", "Original message Id: " + mdnMessage.getOriginalMessageId() + "\r\n");
      if (getMic() != null && !getMic().equals(""))
      {
        logger.write(".log", "Original message MIC: " + getMic() + "\r\n");
      }
      logger.write(".log" , "MDN Options: " + receiptOptions + "\r\n");
    }

    try
    {
      checkReceipt(true, true);
      if (isLogging(logStatus))
      {
        logger.write(".log", "The receipt was successfully verified.");
      }
    }
    catch (Exception ex)
    {
      if (isLogging(logErrors))
      {
        logger.write(".err", "FAILURE: " + SshException.describe(ex));
      }
      if (isLogging(logStatus))
      {
        logger.write(".log", "FAILURE: " + SshException.describe(ex));
      }
      if (ex instanceof SshException)
      {
        throw ((SshException)ex);
      }
      throw new SshException(ex);
    }

    // The MIC is read again here because checkReceipt did not compare it on this path. Only the
    // value before the comma is returned, and the algorithm name is dropped.
    HttpHeaders.parseInto(headerFields, mdnMessage.getTextBody());

    String mic = HeaderUtil.headerValue(headerFields, "Received-Content-MIC");

    if (mic.equals(""))
    {
      throw new SshException(521, "A Message Integrity Check was requested, but not provided in the MDN.");
    }

    int comma = mic.indexOf(',');
    if (comma == -1)
    {
      throw new SshException(523, "Unable to parse Message Integrity Check.");
    }

    String algo = mic.substring(comma + 1).trim().toLowerCase();
    String hash = mic.substring(0, comma).trim();
    return hash;
  }

  public static String replaceAll(String str, String from, String to)
  {
    String result = str;
    int offset = 0;
    int idx;
    // The search resumes after the inserted text, so a replacement that contains the search string
    // is not matched again. For example, replacing "\" with "\\" in "a\b" gives "a\\b" and stops.
    while ((idx = result.indexOf(from, offset)) != -1)
    {
      result = result.substring(0, idx) + to + result.substring(idx + from.length());
      offset = idx + to.length();
    }

    return result;
  }

  // joins folded header lines
  public static String unfoldHeader(String str)
  {
    // A fold is CRLF followed by a space or a tab. The CRLF is dropped and the whitespace is kept.
    str = replaceAll(str, "\r\n ", " ");
    str = replaceAll(str, "\r\n\t", "\t");
    return str;
  }

  /**
   * Quotes the value if it contains a space, backslash or quote, escaping backslashes and quotes.
   */
  public static String quoteIfNeeded(String str)
  {
    if (str == null || str.length() == 0)
    {
      return str;
    }

    int i = str.indexOf(" ");
    int j = str.indexOf("\\");
    int k = str.indexOf("\"");

    if (i == -1 && j == -1 && k == -1)
    {
      return str;
    }

    // Backslashes are escaped before quotes. Otherwise the backslashes added for quotes would be
    // doubled. For example, a"b becomes "a\"b".
    str = replaceAll(str, "\\", "\\\\");
    str = replaceAll(str, "\"", "\\\"");
    return "\"" + str + "\"";
  }

  public static String unquoteHeader(String str)
  {
    if (str == null || str.length() == 0 || str.charAt(0) != '"')
    {
      return str;
    }

    // The closing quote is tested before trim, so a value with trailing whitespace after the quote
    // keeps that quote. Only the leading one is removed.
    boolean endQuote = (str.charAt(str.length() - 1) == '"');

    str = str.trim();

    if (endQuote)
    {
      str = str.substring(1, str.length() - 1);
    }
    else
    {
      str = str.substring(1, str.length());
    }

    // Reverses quoteIfNeeded in the opposite order: quotes first, then backslashes.
    str = replaceAll(str, "\\\"", "\"");
    str = replaceAll(str, "\\\\", "\\");

    return str;
  }

  protected String getOriginator()
  {
    return as2From;
  }

  protected String getRecipient()
  {
    return as2To;
  }

  @Override
  protected String config(ConfigParameter setting)
    throws SshException
  {
    if (setting.matches("AS2Version"))
    {
      if (setting.isQuery())
      {
        return getAs2Version();
      }
      setAs2Version(setting.getValue());
    }
    else if (setting.matches("AuthScheme"))
    {
      if (setting.isQuery())
      {
        return "" + getAuthSchemeIndex();
      }
      setAuthSchemeIndex(setting.getIntValue());
    }
    else if (setting.matches("BinarySignature"))
    {
      if (setting.isQuery())
      {
        return "" + binarySignature;
      }
      binarySignature = setting.getBooleanValue();
    }
    else if (setting.matches("Data-Dir"))
    {
      dataDirPath = setting.getValue();
    }
    else if (setting.matches("DebugInfo"))
    {
      return debugInfo;
    }
    else if (setting.matches("AcceptAnySignerCert"))
    {
      if (setting.isQuery())
      {
        return "" + isAcceptAnySignerCert();
      }
      setAcceptAnySignerCert(setting.getBooleanValue());
    }
    else if (setting.matches("FollowRedirects"))
    {
      if (setting.isQuery())
      {
        return "" + getFollowRedirects();
      }
      setFollowRedirects(setting.getIntValue());
    }
    else if (setting.matches("From"))
    {
      if (setting.isQuery())
      {
        return getFrom();
      }
      setFrom(setting.getRawValue());
    }
    else if (setting.matches("GetSSLUrl"))
    {
      if (setting.isQuery())
      {
        return "";
      }
      getSslUrl(setting.getRawValue());
    }
    else if (setting.matches("InSitu-Archive-Dir"))
    {
      inSituArchiveDir = setting.getValue();
    }
    else if (setting.matches("InSitu-File"))
    {
      // accepted but not used
    }
    else if (setting.matches("InSitu-Log-Dir"))
    {
      inSituLogDir = setting.getValue();
    }
    else if (setting.matches("InSitu-MyId"))
    {
      inSituMyId = setting.getValue();
    }
    else if (setting.matches("InSitu-Originator"))
    {
      return "";
    }
    else if (setting.matches("InSitu-Payload-Dir"))
    {
      inSituPayloadDir = setting.getValue();
    }
    else if (setting.matches("InSitu-Recipient"))
    {
      return "";
    }
    else if (setting.matches("InSitu-Request-Dir"))
    {
      inSituRequestDir = setting.getValue();
    }
    else if (setting.matches("InSitu-Start"))
    {
      // accepted but not used
    }
    else if (setting.matches("InSitu-Status-Dir"))
    {
      inSituStatusDir = setting.getValue();
    }
    else if (setting.matches("LogOptions"))
    {
      if (setting.isQuery())
      {
        return getLogOptions();
      }
      setLogOptions(setting.getValue().toLowerCase());
    }
    else if (setting.matches("Password"))
    {
      if (setting.isQuery())
      {
        return getPassword();
      }
      setPassword(setting.getRawValue());
    }
    else if (setting.matches("PostToFile"))
    {
      if (setting.isQuery())
      {
        return "";
      }
      // value is "path" or "path;cemreq" / "path;cemres"
      String path = setting.getValue();
      String mode = "";
      // Only a semicolon after the first character splits off the mode. An unknown mode leaves
      // postMode at 0, a payload.
      int semicolon = path.indexOf(";");
      if (semicolon > 0)
      {
        mode = path.substring(semicolon + 1);
        path = path.substring(0, semicolon);
      }
      if (mode.equalsIgnoreCase("cemreq"))
      {
        postMode = 1;
      }
      else if (mode.equalsIgnoreCase("cemres"))
      {
        postMode = 2;
      }
      try
      {
        postToFile(path);
      }
      finally
      {
        postMode = 0;
      }
    }
    else if (setting.matches("IncludeHeaders"))
    {
      if (setting.isQuery())
      {
        return includeHeaders ? "True" : "False";
      }
      includeHeaders = setting.getBooleanValue();
    }
    else if (setting.matches("MDNFile"))
    {
      if (setting.isQuery())
      {
        return "";
      }
      loadMdnFile(setting.getValue());
    }
    else if (setting.matches("MessageHeaders") && setting.isQuery())
    {
      return messageHeaders;
    }
    else if (setting.matches("Subject"))
    {
      if (setting.isQuery())
      {
        return getSubject();
      }
      setSubject(setting.getRawValue());
    }
    else if (setting.matches("User"))
    {
      if (setting.isQuery())
      {
        return getUser();
      }
      setUser(setting.getRawValue());
    }
    else if (setting.matches("UserAgent"))
    {
      if (setting.isQuery())
      {
        return getUserAgent();
      }
      setUserAgent(setting.getRawValue());
    }
    else if (setting.matches("EncodedMessageId"))
    {
      if (setting.isQuery())
      {
        return encodedMessageId;
      }
      encodedMessageId = setting.getRawValue();
    }
    else if (setting.matches("HashLogNames"))
    {
      if (setting.isQuery())
      {
        return "" + hashLogNames;
      }
      hashLogNames = setting.getBooleanValue();
    }
    else if (setting.matches("QuoteEncodedMessageId"))
    {
      if (setting.isQuery())
      {
        return "" + quoteEncodedMessageId;
      }
      quoteEncodedMessageId = setting.getBooleanValue();
    }
    else if (setting.matches("EncodeToTempDir"))
    {
      if (setting.isQuery())
      {
        return tempDir;
      }
      tempDir = setting.getRawValue();
    }
    else if (setting.matches("LogFilename"))
    {
      if (setting.isQuery())
      {
        return getLogFilename();
      }
      setLogFilename(setting.getRawValue());
    }
    else if (setting.matches("SendContentTransferEncoding"))
    {
      if (setting.isQuery())
      {
        return "" + sendContentTransferEncoding;
      }
      sendContentTransferEncoding = setting.getBooleanValue();
    }
    else if (setting.matches("CompressFirst"))
    {
      if (setting.isQuery())
      {
        return "" + cmsHelper.isCompressFirst();
      }
      cmsHelper.setCompressFirst(setting.getBooleanValue());
    }
    else if (setting.matches("UsePSS"))
    {
      if (setting.isQuery())
      {
        return "" + cmsHelper.isUsePss();
      }
      cmsHelper.setUsePss(setting.getBooleanValue());
    }
    else if (setting.matches("LogDebug"))
    {
      if (setting.isQuery())
      {
        return "" + logger.isDebug();
      }
      logger.setDebug(setting.getBooleanValue());
    }
    else if (setting.matches("LogHeadersToSeparateFile"))
    {
      if (setting.isQuery())
      {
        return "" + logHeadersSeparate;
      }
      logHeadersSeparate = setting.getBooleanValue();
    }
    else if (setting.matches("CEMRequestId") && setting.isQuery())
    {
      return certExchange.getRequestId();
    }
    else if (setting.matches("CEMNormalizeIssuer"))
    {
      if (setting.isQuery())
      {
        return "" + certExchange.isNormalizeIssuer();
      }
      certExchange.setNormalizeIssuer(setting.getBooleanValue());
    }
    else if (setting.matches("SSLAcceptServerCertType"))
    {
      if (setting.isQuery())
      {
        return "" + sslAcceptServerCertType;
      }
      sslAcceptServerCertType = setting.getIntValue();
    }
    else if (setting.matches("ReceiptSignerCertType"))
    {
      if (setting.isQuery())
      {
        return "" + receiptSignerCertType;
      }
      receiptSignerCertType = setting.getIntValue();
    }
    else if (setting.matches("CustomData"))
    {
      if (setting.isQuery())
      {
        return customData;
      }
      customData = setting.getRawValue();
    }
    else if (setting.matches("MDNDisposition") && setting.isQuery())
    {
      return mdnMessage == null ? "" : mdnMessage.getResult();
    }
    else if (setting.matches("AllowMDNWarnings"))
    {
      if (setting.isQuery())
      {
        return "" + allowMdnWarnings;
      }
      allowMdnWarnings = setting.getBooleanValue();
    }
    else if (setting.matches("WrapDigestInfo"))
    {
      if (setting.isQuery())
      {
        return "" + cmsHelper.isWrapDigestInfo();
      }
      cmsHelper.setWrapDigestInfo(setting.getBooleanValue());
    }
    else if (setting.matches("UseOAEP"))
    {
      if (setting.isQuery())
      {
        return "" + cmsHelper.isUseOaep();
      }
      cmsHelper.setUseOaep(setting.getBooleanValue());
    }
    else if (setting.matches("NormalizeMIC"))
    {
      if (setting.isQuery())
      {
        return "" + normalizeMic;
      }
      normalizeMic = setting.getBooleanValue();
    }
    else if (setting.matches("RSAHashAlgorithm") || setting.matches("OAEPRSAHashAlgorithm"))
    {
      if (setting.isQuery())
      {
        return "" + getRsaHashAlgorithm();
      }
      setRsaHashAlgorithm(setting.getValue());
    }
    else if (setting.matches("MGF1HashAlgorithm") || setting.matches("OAEPMGF1HashAlgorithm"))
    {
      if (setting.isQuery())
      {
        return "" + getMgf1HashAlgorithm();
      }
      setMgf1HashAlgorithm(setting.getValue());
    }
    else if (setting.matches("OAEPParams"))
    {
      if (setting.isQuery())
      {
        return "" + getOaepParams();
      }
      setOaepParams(setting.getValue());
    }
    else if (setting.matches("ApplyB64Encoding"))
    {
      if (setting.isQuery())
      {
        return "" + applyBase64;
      }
      applyBase64 = setting.getBooleanValue();
    }
    else if (setting.matches("AcceptAnyHashAlgorithm"))
    {
      if (setting.isQuery())
      {
        return "" + acceptAnyHashAlgorithm;
      }
      acceptAnyHashAlgorithm = setting.getBooleanValue();
    }
    else if (setting.matches("RequiredSignatureAlgorithms"))
    {
      if (setting.isQuery())
      {
        return requiredSignatureAlgorithms;
      }
      requiredSignatureAlgorithms = setting.getValue();
    }
    else if (setting.matches("UseQuotesInHeaders"))
    {
      if (setting.isQuery())
      {
        return "" + useQuotesInHeaders;
      }
      useQuotesInHeaders = setting.getBooleanValue();
    }
    else if (setting.matches("LazyCreateLogFile"))
    {
      if (setting.isQuery())
      {
        return "" + logger.isLazyCreate();
      }
      logger.setLazyCreate(setting.getBooleanValue());
      // These settings return an empty string explicitly, instead of falling through to the final
      // return.
      return "";
    }
    else if (setting.matches("IgnoreLoggingErrors"))
    {
      if (setting.isQuery())
      {
        return "" + logger.isIgnoreErrors();
      }
      logger.setIgnoreErrors(setting.getBooleanValue());
      return "";
    }
    else if (setting.matches("SignerInfoStrictVersionCheck"))
    {
      if (setting.isQuery())
      {
        return "" + SignerInfo.strictVersionCheck;
      }
      // A static field, so this setting affects every instance in the process.
      SignerInfo.strictVersionCheck = setting.getBooleanValue();
      return "";
    }
    else if (setting.matches("GetMICAndVerifyReceipt") && setting.isQuery())
    {
      return getMicAndVerifyReceipt();
    }
    else
    {
      return super.config(setting);
    }

    return "";
  }

  // reads the whole stream into memory, or into a temporary file when EncodeToTempDir is set, counting its length
  private InputStream bufferStream(InputStream is)
    throws SshException
  {
    // The input stream is always closed. The caller gets an independent stream over the buffer or
    // the temp file, and contentLength holds the byte count.
    tempFile = null;
    OutputStream os = null;
    int num = 0;
    contentLength = 0;
    try
    {
      if (tempDir == null || tempDir.length() == 0)
      {
        ByteBuilder buf = new ByteBuilder();

        byte[] bConBytes = new byte[64*1024];
        int nread = is.read(bConBytes, 0, bConBytes.length);
        while (nread > 0)
        {
          buf.appendRange(bConBytes, 0, nread);
          contentLength += nread;
          nread = is.read(bConBytes, 0, bConBytes.length);
        }
        // Only the used part of the builder's buffer is exposed.
        return new ByteArrayInputStream(buf.getBuffer(), 0, buf.length());
      }
      else
      {
        tempFile = TempFiles.create(tempDir);

        os = new FileOutputStream(tempFile, false);
        byte[] bConBytes = new byte[4*1024];
        int nread = is.read(bConBytes, 0, bConBytes.length);
        while (nread > 0)
        {
          os.write(bConBytes, 0, nread);
          contentLength += nread;
          nread = is.read(bConBytes, 0, bConBytes.length);
        }

        os.flush();
        // Closed before it is reopened for reading. The finally block closes it again, and that
        // second close is harmless.
        os.close();

        return new FileInputStream(tempFile);
      }
    }
    catch (IOException ex)
    {
      throw new SshException(751, SshException.describe(ex));
    }
    finally
    {
      if (os != null)
      {
        try
        {
          os.close();
          os = null;
        }
        catch (IOException ex1)
        {
        }
      }
      if (is != null)
      {
        try
        {
          is.close();
          is = null;
        }
        catch (IOException ex1)
        {
        }
      }
    }
  }

  // wraps the EDI data and the attachments into a multipart/related body and sets contentType for it
  private InputStream buildMultipart(InputStream is)
    throws SshException
  {
    if (is == null)
    {
      throw new SshException(613, "EDI Data not specified.");
    }

    InputStream multiStream = null;

    try
    {
      MimePart edi = new MimePart(is);

      // Both Content-Disposition forms put the file name in name and filename. The unquoted form
      // breaks on names containing spaces or semicolons.
      if (useQuotesInHeaders)
      {
        edi.setContentDisposition("attachment; name=\"" + ediSource.getFileName() +
                                  "\"; " + "filename=\"" + ediSource.getFileName() + "\"");
      }
      else
      {
        edi.setContentDisposition("attachment; name=" + ediSource.getFileName() +
                                  "; " + "filename=" + ediSource.getFileName() );
      }

      if (ediSource.getContentType() != null && !ediSource.getContentType().equals(""))
      {
        edi.setContentType(ediSource.getContentType());
      }
      else
      {
        edi.setContentType("application/octet-stream");
      }

      Vector parts = multipartBuilder.getParts();
      parts.clear();
      parts.addElement(edi);

      for (int i = 0; i < attachments.size(); i++)
      {
        ResourceStream resStream = (ResourceStream)(attachments.elementAt(i));
        MimePart cont = new MimePart();
        if (resStream.getStream() != null)
        {
          cont.setContentStream(resStream.getStream());
          cont.setFileName(resStream.getName());
          cont.setContentDisposition("attachment");
        }
        else
        {
          cont.setBodyText(resStream.getName());
        }

        // The content id is set only when the attachment gives one. If setting it leaves no id,
        // the id is used as the file name instead.
        if (!StringUtil.isNullOrEmpty(resStream.getContentId()))
        {
          cont.setContentId(resStream.getContentId());
          if (StringUtil.isNullOrEmpty(cont.getContentId()))
          {
            cont.setFileName(resStream.getContentId());
          }
        }

        String attType = resStream.getContentType();
        if (attType != null && attType.length() > 0)
        {
          cont.setContentType(resStream.getContentType());
        }
        parts.addElement(cont);
      }

      int start = 0;

      for (int i = 0; i < parts.size(); i++)
      {
        MimePart cont = (MimePart)(parts.elementAt(i));
        cont.setContentLocation("");
        // Parts are numbered in order, so the EDI part is always "<mime-part-0>", and that value
        // is the start parameter below.
        cont.setContentIdHeader("<mime-part-" + i +">");

        if (applyBase64)
        {
          cont.setTransferEncoding(2);
        }
        else
        {
          cont.setTransferEncoding(4);
        }
      }

      multipartBuilder.build();

      if (useQuotesInHeaders)
      {
        contentType ="multipart/related; "
                + " boundary=\"" + multipartBuilder.getBoundary() + "\"; "
              + " start=\"" + edi.getContentIdHeader() + "\"; "
              + " type=\"" + edi.getContentType() + "\"";
      }
      else
      {
        contentType ="multipart/related; "
                + " boundary=" + multipartBuilder.getBoundary() + "; "
              + " start=" + edi.getContentIdHeader() + "; "
              + " type=" + edi.getContentType();
      }
      byte[] bytes = multipartBuilder.getBytes();

      // strip a leading CRLF
      if (bytes[0] == 13 && bytes[1] == 10)
      {
        start = 2;
      }

      multiStream = new ByteArrayInputStream(bytes, start, bytes.length - start);
    }
    finally
    {
      try
      {
        is.close();
        is = null;
      }
      catch (IOException ex)
      {
      }

      multipartBuilder.close();
    }

    return multiStream;
  }

  // builds the multipart/related CEM body; the certificates are only included in a request
  private InputStream buildCertExchange(String[] boundary)
    throws SshException
  {
    // postMode 1 builds a CEM request, which includes the certificate parts. A response carries
    // only the XML.
    boolean sending = (postMode == 1);

    Vector objs = certExchange.getEntries();
    certExchange.setPartnerName(as2From);
    String body = (sending) ? certExchange.buildRequestXml() : certExchange.buildResponseXml();

    BatchRequestBuilder build = new BatchRequestBuilder(null, new Object());
    Vector iBodyParts = build.getParts();
    build.setWrapped(false);
    MimePart xml = new MimePart();
    xml.setContent(StringUtil.utf8Bytes(body));
    xml.setContentType("application/ediint-cert-exchange+xml");
    xml.setContentIdHeader("<" + CertExchangeXml.currentDate() + ".xml>");
    xml.setDescription("");
    iBodyParts.add(xml);

    // The loop condition includes sending, so no certificate parts are added for a response.
    for (int i =0; sending && i < objs.size(); i++)
    {
      SerialFormatter obj = (SerialFormatter)objs.get(i);
      MimePart cert = new MimePart();
      cert.setContent(obj.getData());
      cert.setContentType("application/pkcs7-mime; smime-type=certs-only");
      cert.setContentIdHeader("<" + obj.getId() + ">");
      cert.setDescription("");
      iBodyParts.add(cert);
    }

    build.build();
    // The boundary is returned through the one-element array so buildRequest can put it in the
    // Content-Type header.
    boundary[0] = build.getBoundary();

    return new ByteArrayInputStream(build.getBytes());
  }

  // supplies the values of the AS2To, MessageId and CustomData fields
  @Override
  public boolean resolveField(StringBuffer fieldData, String fieldName)
  {
    if (fieldName.equalsIgnoreCase("AS2To"))
    {
      fieldData.append(as2To);
    }
    else if (fieldName.equalsIgnoreCase("MessageId"))
    {
      String msgId = messageId;
      if (msgId == null || msgId.length() == 0)
      {
        // An empty or null message id resolves to "NULL" (in braces if quoting is on).
        encodedMessageId = "NULL";
      }
      else
      {
        // strip enclosing < >
        int startIndex = 0;
        // Strips one enclosing "<" and ">" if present. For example, "<a@b>" becomes "a@b" before
        // it is hashed or URL-encoded.
        if (msgId.length() > 0 && msgId.charAt(0) == '<')
        {
          startIndex++;
        }
        int endIndex = msgId.length();
        if (msgId.charAt(endIndex - 1) == '>')
        {
          endIndex--;
        }

        String subMessageId = msgId.substring(startIndex, endIndex);

        if (hashLogNames)
        {
          encodedMessageId = sha1Base64(subMessageId);
        }
        else
        {
          encodedMessageId = UrlEncoder.encodeForUrl(subMessageId);
        }
      }

      // With QuoteEncodedMessageId the value is wrapped in braces. For example, "a%40b" gives
      // "{a%40b}".
      if (quoteEncodedMessageId)
      {
        fieldData.append("{" + encodedMessageId + "}");
      }
      else
      {
        fieldData.append(encodedMessageId);
      }
    }
    else if (fieldName.equalsIgnoreCase("CustomData"))
    {
      fieldData.append(customData);
    }
    else
    {
      return false;
    }

    return true;
  }

  /**
   * Returns the encoded SHA1 hash of the string.
   */
  public static String sha1Base64(String str)
  {
    try
    {
      return StringUtil.decodeText(StringUtil.encode(8, CryptoFactory.createDigest("sha1").digest(StringUtil.toBytes(str))));
    }
    catch (Exception ex)
    {
      throw new SshException(ex);
    }
  }

  public InputStream getRequestStream()
    throws SshException
  {
    return buildRequest(true);
  }

  // builds the outgoing headers and the (signed, encrypted, compressed) request body
  private InputStream buildRequest(boolean withLogging)
  {
    mic = null;
    setPostDataStream(null);

    debugInfo += "[ --- CAS2Sender --- ]\r\n";
    debugInfo += " AS2From = " + as2From + "\r\n";
    debugInfo += " AS2To = " + as2To + "\r\n";
    debugInfo += " URL: " + this.getUrl() + "\r\n";

    if (!logger.isOpen())
    {
      logger.openLogFile();
    }
    else
    {
      logger.flush();
    }

    if (!as2FromHeader.equals("") && as2From.equals(""))
    {
      throw new SshException(651, "You must set AS2From before posting.");
    }

    if (!as2ToHeader.equals("") && as2To.equals(""))
    {
      throw new SshException(651, "You must set AS2To before posting.");
    }

    InputStream stream = null;

    String[] boundary = {""};
    if (postMode == 0)
    {
      stream = ediSource.getInputStream();

      if (stream == null)
      {
        if (ediSource.getFilePath() != null && ediSource.getFilePath().length() > 0)
        {
          try
          {
            stream = new FileInputStream(ediSource.getFilePath());
          }
          catch (IOException ex)
          {
            String msg = "Could not open EDI data file: " + SshException.describe(ex);
            throw new SshException(ex, 303, msg);
          }
        }
        else if (ediSource.getData() != null)
        {
          stream = new ByteArrayInputStream(ediSource.getData());
        }
      }
      if (attachments.size() > 0)
      {
        stream = buildMultipart(stream);
      }
    }
    else
    {
      stream = buildCertExchange(boundary);
    }

    // Must run before selectMicAlgorithm, which reads the resolved and lowercased
    // signatureAlgorithm.
    resolveSignatureAlgorithm();

    selectMicAlgorithm();

    setPostData((byte[]) null);

    setPostLength(0L);

    // never send the same message id twice in a row
    if (previousMessageId.equals(messageId))
    {
      refreshMessageId();
    }
    previousMessageId = messageId;

    applyHeaders();

    outgoingHeaders = buildHeaders();

    // Encryption needs both recipients and a cipher name. Either one alone leaves the data
    // unencrypted.
    boolean encrypt = getRecipients().size() > 0 && !getEncryptionAlgorithm().equals("");
    boolean sign = (getSigningCertificate() != null);
    boolean compress = (getCompression() == 1);
    debugInfo += "[AS2Sender] Sign: " + sign + " Encrypt: " + encrypt + " Compress: " + compress + "\r\n";
    if (isLogging(logStatus))
    {
      if (!this.getUrl().equals(""))
      {
        logger.write(".log", "OUTGOING TRANSMISSION TO " + this.getUrl() + "\r\n");
      }
      logger.write(".log", "Originator: " + getOriginator() + "\r\n");
      logger.write(".log", "Recipient: " + getRecipient() + "\r\n");
      logger.write(".log", "Signature: " + (sign ? ("on (" + getSignatureAlgorithm() + ")") : "off") + "\r\n");
      logger.write(".log", "Encryption: " + (encrypt ? ("on (" + getEncryptionAlgorithm() + ")") : "off") + "\r\n");
      logger.write(".log", "Compression: " + (compress ? "on" : "off") + "\r\n");
      logger.write(".log", "Filename: " + ediSource.getFileName() + "\r\n");
      logger.write(".log", "MDN Requested: ");
      if (!receiptTo.equals("") && receiptDeliveryOption.equals(""))
      {
        logger.write(".log", "Synchronous\r\n");
      }
      else if (!receiptTo.equals(""))
      {
        logger.write(".log", "Asynchronous: " + receiptDeliveryOption + "\r\n");
      }
      else
      {
        logger.write(".log", "None\r\n");
      }
      if (!receiptTo.equals(""))
      {
        logger.write(".log", "MDN Signature: " + (receiptOptions.toLowerCase().indexOf("signed-receipt-protocol") != -1 ? "on" : "off"));
      }
    }

    cmsHelper.setLogger(isLogging(logPayload) ? logger : null);
    cmsHelper.setOaepHash(getRsaHashAlgorithm());
    cmsHelper.setOaepLabel(getOaepParams());
    cmsHelper.setMgfParam(getMgf1HashAlgorithm());

    // The logging stream wraps the payload before any signing or encryption, so the .dat log holds
    // the plain data.
    if (isLogging(logPayload))
    {
      stream = new LoggingInputStream(stream, logger, ".dat");
    }

    if (!sign && !encrypt && !compress)
    {
      if (applyBase64)
      {
        // base64 encode the payload as a single MIME part, computing its SHA1 MIC on the way
        MdnDigestInputStream md = new MdnDigestInputStream(stream, "", 1);
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        BatchRequestBuilder pb = new BatchRequestBuilder(null, runtimeContext);
        MimePart part = new MimePart();
        part.setTransferEncoding(2);
        if (contentType.equals(""))
        {
          part.setContentType(ediSource.getContentType());
        }
        else
        {
          part.setContentType(contentType);
        }

        part.setContentStream(md);

        pb.getParts().addElement(part);
        pb.writeTo(bs);

        outgoingHeaders += pb.getHeaderText();

        // This path always reports a SHA1 MIC, whatever micAlgorithm was selected above, because
        // the digest stream was created for SHA1.
        micAlgorithm = 1;
        mic = StringUtil.base64Encode(md.getDigest(), false);
        stream = toInputStream(bs);
      }
      else
      {
        stream = cmsHelper.encodeStream(stream, false, false, false, "", false, micAlgorithm);
        if (postMode == 0)
        {
          if (!ediSource.getFileName().equals(""))
          {
            if (useQuotesInHeaders)
            {
              outgoingHeaders += HeaderUtil.formatHeader("Content-Disposition", "Attachment; filename=\"" + ediSource.getFileName() + "\"");
            }
            else
            {
              outgoingHeaders += HeaderUtil.formatHeader("Content-Disposition", "Attachment; filename=" + ediSource.getFileName());
            }
          }

          if ( contentType.equals("") )
          {
            outgoingHeaders += HeaderUtil.formatHeader("Content-Type", ediSource.getContentType());
          }
          else
          {
            outgoingHeaders += HeaderUtil.formatHeader("Content-Type", contentType);
          }
        }
        else
        {
          if (useQuotesInHeaders)
          {
            outgoingHeaders += HeaderUtil.formatHeader("Content-Type", "multipart/related; "
              + "type=\"application/ediint-cert-exchange+xml\"; "
              + "boundary=\"" + boundary[0] + "\"");
          }
          else
          {
            outgoingHeaders += HeaderUtil.formatHeader("Content-Type", "multipart/related; "
              + "type=application/ediint-cert-exchange+xml; "
              + "boundary=" + boundary[0]);
          }
        }
      }
    }
    else
    {
      // headers of the inner MIME entity that gets signed, encrypted or compressed
      String contentHeaders = "";
      if (postMode == 0)
      {
        if (contentType.equals(""))
        {
          if (useQuotesInHeaders)
          {
            contentHeaders = HeaderUtil.formatHeader("Content-Type", ediSource.getContentType())
                + (sendContentTransferEncoding ? HeaderUtil.formatHeader("Content-Transfer-Encoding", "binary") : "")
                + HeaderUtil.formatHeader("Content-Disposition", "Attachment; filename=\"" + ediSource.getFileName() + "\"");
          }
          else
          {
            contentHeaders = HeaderUtil.formatHeader("Content-Type", ediSource.getContentType())
                + (sendContentTransferEncoding ? HeaderUtil.formatHeader("Content-Transfer-Encoding", "binary") : "")
                + HeaderUtil.formatHeader("Content-Disposition", "Attachment; filename=" + ediSource.getFileName());
          }
        }
        else
        {
          // A user-set contentType replaces all inner headers, so no Content-Transfer-Encoding or
          // Content-Disposition is sent with it.
          contentHeaders = HeaderUtil.formatHeader("Content-Type", contentType);
        }
      }
      else
      {
        if (useQuotesInHeaders)
        {
          contentHeaders += HeaderUtil.formatHeader("Content-Type", "multipart/related; "
            + "type=\"application/ediint-cert-exchange+xml\"; "
              + "boundary=\"" + boundary[0] + "\"");
        }
        else
        {
          contentHeaders += HeaderUtil.formatHeader("Content-Type", "multipart/related; "
            + "type=application/ediint-cert-exchange+xml; "
              + "boundary=" + boundary[0]);
        }
      }

      if (binarySignature)
      {
        cmsHelper.setBinarySignature(true);
      }

      cmsHelper.setDigestName(signatureAlgorithm);
      stream = cmsHelper.encodeStream(stream, encrypt, compress, sign, contentHeaders, applyBase64, micAlgorithm);

      String headers = cmsHelper.getHeaders();
      // With UseQuotesInHeaders off, every double quote is removed from the CMS headers, including
      // any inside parameter values.
      if (!useQuotesInHeaders)
      {
        headers = headers.replace("\"", "");
      }
      outgoingHeaders += unfoldHeader(headers);
    }

    // save the data needed to verify an asynchronous MDN later
    if (!getDataDir().equals("") && !getReceiptDeliveryOption().equals(""))
    {
      encodedMessageId = messageId;
      if (hashLogNames)
      {
        encodedMessageId = sha1Base64(encodedMessageId);
      }
      cmsHelper.writeAsyncMdnInfo(getDataDir(), getReceiptOptions(), encodedMessageId, customData);
    }

    if (withLogging && isLogging(logRequest))
    {
      String lastHeaders = outgoingHeaders;
      // Pads the logged headers so they end with a blank line before the body in the .req log.
      while (!lastHeaders.endsWith("\r\n\r\n"))
      {
        lastHeaders += "\r\n";
      }
      if (logHeadersSeparate)
      {
        logger.write(".headers", lastHeaders);
      }

      stream = new LoggingInputStream(stream, logger, ".req", logHeadersSeparate ? null : lastHeaders, true);
    }

    return stream;
  }

  // writes the request to a file instead of posting it, with or without the HTTP headers
  private void postToFile(String path)
    throws SshException
  {
    // prepareRequest runs before the stream is built, so the HTTP state is ready for
    // buildRequestHeaderBytes.
    prepareRequest();
    InputStream is = getRequestStream();
    FileOutputStream fos = null;
    try
    {
      File file = new File(path);
      fos = new FileOutputStream(file);
      if (includeHeaders)
      {
        // buffer first so the content length is known for the headers
        is = bufferStream(is);
        setOtherHeaders("Content-Length: " + contentLength + "\r\n" + outgoingHeaders);

        byte[] temp = buildRequestHeaderBytes("POST");
        fos.write(temp);
        temp = null;

        byte[] bConBytes = new byte[4*1024];
        int nread = is.read(bConBytes, 0, bConBytes.length);
        while (nread > 0)
        {
          fos.write(bConBytes, 0, nread);
          nread = is.read(bConBytes, 0, bConBytes.length);
        }
      }
      else
      {
        // write the body and keep the headers in MessageHeaders
        byte[] bConBytes = new byte[4*1024];
        long length = 0;
        int nread = is.read(bConBytes, 0, bConBytes.length);
        while (nread > 0)
        {
          fos.write(bConBytes, 0, nread);
          length += nread;
          nread = is.read(bConBytes, 0, bConBytes.length);
        }

        setOtherHeaders("Content-Length: " + length + "\r\n" + outgoingHeaders);
        messageHeaders = buildRequestHeaders("POST");
      }
    }
    catch (Exception ex)
    {
      throw new SshException(614, SshException.describe(ex));
    }
    finally
    {
      try
      {
        // In the non-base64 path the MIC is only known once the stream has been read, so it is
        // fetched here, even after a failure.
        if (mic == null)
        {
          mic = cmsHelper.getMimeBytes();
        }

        is.close();
        is = null;

        // bufferStream may have created a temp file. It is removed here once its stream has been
        // closed.
        if (tempFile != null)
        {
          try
          {
            tempFile.delete();
            tempFile = null;
          }
          catch (Exception ex)
          {
          }
        }
      }
      catch (IOException ex1)
      {
      }

      try
      {
        if (fos != null)
        {
          fos.close();
          fos = null;
        }
      }
      catch (IOException ex1)
      {
      }
    }
  }

  public InputStream toInputStream(ByteArrayOutputStream messageBuffer)
    throws SshException
  {
    try
    {
      messageBuffer.flush();
      return new ByteArrayInputStream(messageBuffer.toByteArray());
    }
    catch (IOException ex)
    {
      throw new SshException(ex, 751, "Error reading stream.");
    }
  }

  // inflates gzip or deflate content into the stream; returns false if neither encoding applies
  public static boolean decompress(byte[] bytes, String compression, ByteArrayOutputStream stream)
    throws SshException
  {
    if (bytes == null || bytes.length <= 0 || StringUtil.isNullOrEmpty(compression))
    {
      return false;
    }

    compression = compression.toLowerCase();

    if (!compression.contains("gzip") && !compression.contains("deflate"))
    {
      return false;
    }

    int byteOffset = 0;
    if (compression.contains("gzip"))
    {
      // skip the gzip header
      byte[] tempBytes = bytes;
      // The first three bytes must be the gzip magic pair and compression method 8 (deflate).
      // byteOffset advances on each test, so a failed first test leaves the later bytes unchecked,
      // and the exception is thrown either way.
      if (tempBytes[byteOffset++] != 31 || tempBytes[byteOffset++] != -117 || tempBytes[byteOffset++] != 8)
      {
        throw new SshException(102, "The GZIP header is invalid.");
      }

      byte flags = tempBytes[byteOffset++];

      // reserved flags must be zero
      if ((flags & 0xd0) != 0)
      {
        throw new SshException(102, "The GZIP header is invalid.");
      }

      // modification time, extra flags and OS
      byteOffset += 4;
      byteOffset++;
      byteOffset++;

      // extra field
      if ((flags & 4) != 0)
      {
        byte byte1 = tempBytes[byteOffset++];
        if (byte1 == -1)
        {
          throw new SshException(102, "The GZIP header is invalid.");
        }

        byte byte2 = (byte)(byte1 & 0xff);
        byte byte3 = tempBytes[byteOffset++];
        if (byte3 == -1)
        {
          throw new SshException(102, "The GZIP header is invalid.");
        }

        // The extra field length is little-endian, low byte first. For example, bytes 0x06 0x00
        // give 6 bytes to skip.
        int skipped = byte2 + (((byte)(byte3 & 0xff)) << 8);
        for (int i = 0; i < skipped; i++)
        {
          byteOffset++;
        }
      }

      // original file name
      if ((flags & 8) != 0)
      {
        // Skips a zero-terminated string. The bounds test stops a missing terminator from running
        // past the array.
        while (byteOffset < tempBytes.length && tempBytes[byteOffset++] != 0)
        {
        }
      }

      // comment
      if ((flags & 0x10) != 0)
      {
        while (byteOffset < tempBytes.length && tempBytes[byteOffset++] != 0)
        {
        }
      }

      // header CRC
      if ((flags & 2) != 0)
      {
        byteOffset++;
        byteOffset++;
      }
    }

    Decompressor deflator = new Decompressor();

    byte[] buf = new byte[64*1024];

    // Inflation starts after the gzip header. For "deflate" content byteOffset stays 0, so the
    // whole array is inflated.
    deflator.setInput(bytes, byteOffset, bytes.length - byteOffset);

    // Each call writes only the bytes inflate produced. The loop runs until no input is left or
    // inflate produces nothing.
    int inflated;
    do
    {
      inflated = deflator.inflate(buf, 0, buf.length);
      stream.write(buf, 0, inflated);
    } while (inflated > 0 && deflator.getRemaining() > 0);

    return true;
  }
}
