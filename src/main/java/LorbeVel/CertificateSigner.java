package LorbeVel;

import java.util.Enumeration;

public class CertificateSigner
{

  /**
   * Signs a session request with the configured certificate and key, sends it, and parses the
   * returned temporary credentials.
   */
  public static AssumedRoleCredentials signRequest(Connection2 conn, AwsConnectionSettings args)
    throws ConnectorException
  {
    ArgumentChecks.notNull(conn, "connection");
    ArgumentChecks.notNull(args, "args");

    // Build the certificate signature.
    RolesAnywhereSessionRequest request = buildSignature(args);

    // Generate the http request for the endpoint.
    HttpRequest dr = MetadataService.createRequest(conn);
    dr.setUrl(request.getUrl());
    
    // Add the headers (note may overwrite host header...)
    for (Enumeration e = StringUtils.keys(request.getHeaders()); e.hasMoreElements(); )
    {
      String key = (String)e.nextElement();
      String value = (String)request.getHeaders().get(key);
      // Content-Type goes through setContentType; every other header is set directly.
      if (StringUtils.equalsIgnoreCase(key, "Content-Type"))
        dr.setContentType(value);
      else
        dr.setHeader(key, value);
    }
      
    // Create request executor
    HttpRequestExecutor executor = new HttpRequestExecutor(dr);
    executor.setPostData(request.getBody());

    // Send the request.
    String text = new ResponseBuffer().execute(executor, request.getMethod());
    
    // Parse the results
    return AssumedRoleCredentials.parse(text);
  }

  public static RolesAnywhereSessionRequest buildSignature(AwsConnectionSettings args)
    throws ConnectorException
  {
    ArgumentChecks.notNull(args, "args");

    // Extract the details of the signer certificate.
    // The details are loaded first with the certificate, then with the private key; the
    // certificate must be read before the second load replaces it.
    Certificate2 details = new Certificate2(99, args.getCertificate(), args.getCertificatePassword(), "*");
    
    // Get the encoded signing certificate.
    String pem = ByteUtil.toPem(details.getEncoded(), "CERTIFICATE");
    
    // Also extract the subject name of the signing certifiate.
    String subject = details.getSubject();
    
    // Extract the bytes of the signing certificate.
    String text = extractPemBody(pem, "CERTIFICATE");
    
    // Build the authorization body signature needed to send to the 
    // roles anywhere service.
    RolesAnywhereSessionRequest request = new RolesAnywhereSessionRequest(args.getRegion(), text, args.getDateTime(), args.getSessionDuration(), args.getTrustAnchorArn(), args.getProfileArn(), args.getRoleArn());
    String bodyhash = request.sendRequest();

    // Credential scope is "date/region/rolesanywhere/aws4_request", for example
    // "20240101/us-east-1/rolesanywhere/aws4_request".
    String key = args.getDateTime().format("yyyyMMdd");
    key += "/" + StringUtils.format("{0}/rolesanywhere/aws4_request", false, new Object[] { args.getRegion() });
    
    // Extract the details of the signer private key.
    details = new Certificate2(99, args.getPrivateKey(), args.getPrivateKeyPassword(), "*");
    
    // Get the certificate algorithm type.
    String type = details.getKeyAlgorithm();

    // Format the signing algorithm by valid names.
    String algo;
    // Only RSA and EC (ECDSA) keys are supported; the check is case-insensitive and any other key
    // type throws.
    if (StringUtils.contains(type, "RSA", true))
      algo = "RSA";
    else if (StringUtils.equalsIgnoreCase(type, "EC") || StringUtils.contains(type, "ECDSA", true))
      algo = "ECDSA";
    else
      throw ExceptionWrapper.create(new ErrorBuilder(ErrorCategory.CORE, 0, "Unsupported signature algorithm: " + type));

    // For example "AWS4-X509-RSA-SHA256".
    String signAlgo = StringUtils.format("AWS4-X509-{0}-SHA256", false, new Object[] { algo });
    
    // Format the canonical request.
    String canonicalRequest = StringUtils.format("{0}\n{1}\n{2}\n{3}", false,
              new Object[] {
              signAlgo,
              args.getDateTime().format("yyyyMMdd'T'HHmmssZ"),
              key,
              bodyhash });

    String sigbytes = signWithKey(algo, details.getPrivateKey(), canonicalRequest);
    
    // Format the authorization header.
    String authorizationHeader = StringUtils.format("{0} Credential={1}/{2}, SignedHeaders={3}, Signature={4}", false, 
        new Object[] {
        signAlgo,
        subject,
        key,
        "content-type;host;x-amz-date;x-amz-x509",
        sigbytes });
    
    // Put the authorization header as the output of the request.
    request.getHeaders().put("Authorization", authorizationHeader);
    // Return the updated request
    return request;
  }

  /**
   * Returns the body text between the named BEGIN and END markers, with every line trimmed and all
   * lines joined without separators.
   */
  private static String extractPemBody(String data, String name)
    throws HttpErrorException
  {    
    // Build the start and end marks for the certificate bytes.
    String beginMark = "-----BEGIN " + name + "-----";
    String endMark = "-----END " + name + "-----";

    // Get the lines containing the begin and end markers.
    String[] ar = data.split("\r?\n");
    
    // Trim all lines
    for (int i = 0; i < ar.length; i++)
      ar[i] = ar[i].trim();
      
    int beginIndex = -1;
    int endIndex = -1;

    // Remove the markers from the lines.
    StringBuilder sb = new StringBuilder();
    // Markers on the same line as data are cut out of that line; the scan stops at the first END
    // marker.
    for (int i = 0; i < ar.length; i++)
    {
      if (StringUtils.startsWith(ar[i], beginMark))
      {
        beginIndex = i;
        ar[i] = ar[i].substring(beginMark.length());
      }

      if (StringUtils.endsWith(ar[i], endMark))
      {
        endIndex = i;
        ar[i] = ar[i].substring(0, ar[i].length() - endMark.length());
        break;
      }
    }
    
    // Missing either marker throws.
    if (beginIndex == -1)
      throw ExceptionWrapper.create(new ErrorBuilder(ErrorCategory.CORE, 327685, "PEM data does not start with expected begin marker: " + beginMark));
      
    if (endIndex == -1)
      throw ExceptionWrapper.create(new ErrorBuilder(ErrorCategory.CORE, 327685, "PEM data does not end with expected end marker: " + endMark));
      
    // Concatenate all the lines into one string now.
    for (int i = beginIndex; i <= endIndex; i++)
      sb.append(ar[i]);
    
    // Return the lines.
    return sb.toString();
  }

  /**
   * Signs the data with SHA-256 and the key (ECDSA signatures are DER encoded). Returns the
   * signature as lower-case hex text.
   */
  private static String signWithKey(String algo, java.security.PrivateKey key, String data)
    throws HttpErrorException
  {
    try
    {
      java.security.Signature sign = java.security.Signature.getInstance("SHA256with" + algo);
      sign.initSign(key);
      sign.update(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      return ByteUtil.toHex(sign.sign()).toLowerCase();
    }
    catch (java.security.GeneralSecurityException e)
    {
      throw ExceptionWrapper.create(new ErrorBuilder(ErrorCategory.CORE, 0, "Unable to sign: " + e.getMessage()));
    }
  }
}
