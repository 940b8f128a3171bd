package LorbeVel;

import java.math.BigInteger;

/**
 * Signs in to a Cognito user pool with either plain password or SRP, then exchanges the id token
 * for temporary identity-pool credentials.
 */
public class CognitoSrpAuth {
  private static final BigInteger srpModulus =
          new BigInteger(
                  "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
                  16);

  private static final BigInteger srpGenerator = BigInteger.valueOf(2);

  private final Parameters properties;
  private final SettingsProvider config;

  // Fields obtained by various requests
  private String accessToken, expiresIn, idToken, refreshToken;

  // Fields obtained from response to GetCredentialsForIdentity
  private String accessKeyId, secretKey, sessionToken, expiration;

  public CognitoSrpAuth(SettingsProvider config) throws ODataException {
    this.config = config;
    this.properties = ConfigFactory.createEmpty();
    Connection2 connection = (Connection2) config.getSettings();
    for (String name : connection.getKeys())
      properties.put(name.toLowerCase(), connection.getProperty(name));

    String region = AwsV4Signer.getEndpoint(config.getSetting("AwsCognitoRegion"));

    properties.put("AwsUserPoolId", config.getSetting("AwsUserPoolId"));
    properties.put("AwsUserPoolClientAppId", config.getSetting("AwsUserPoolClientAppId"));
    properties.put("AwsUserPoolClientAppSecret", config.getSetting("AwsUserPoolClientAppSecret"));
    properties.put("AwsIdentityPoolId", config.getSetting("AwsIdentityPoolId"));
    properties.put("user", config.getSetting("user"));
    properties.put("password", config.getSetting("password"));
    properties.put("CognitoResolvedRegion", region);
    properties.put("authscheme", config.getSetting("authscheme"));

    String userPoolId = properties.get("AwsUserPoolId");
    // The pool id must hold an underscore, e.g. "us-east-1_00000000" gives "00000000" as the part
    // used in SRP hashing.
    String[] parts = StringUtils.split(userPoolId, true, "_");
    if (parts.length < 2) {
      throw ErrorFactory2.wrap(new DataSourceException.Builder()
              .setMessage("User Pool Id must match the following format region_id, for example us-east-1_00000000")
              .setCode(327683).build());
    }
    properties.put("UserPoolIdWithoutRegion", parts[1]);
    properties.put("FormattedUserPoolId", StringUtils.format("cognito-idp.{0}/{1}",
            new String[]{AwsV4Signer.getRegionDisplayName(region), userPoolId}));

    String secret = properties.get("AwsUserPoolClientAppSecret");

    // Ignore secret hash if no secret is provided
    if (!StringUtils.isNullOrEmpty(secret)) {
      properties.put("SecretHashBase64Encoded", secretHash(properties.get("user")));
    }
  }

  /**
   * The secret hash: HMAC-SHA256 keyed by the client secret over the username followed by the
   * client id, Base64-encoded.
   */
  private String secretHash(String username) throws ODataException {
    return StringUtils.encodeBase64(ConfigLoader.hmac("HmacSHA256",
            StringUtils.getBytes(properties.get("AwsUserPoolClientAppSecret"), "utf-8"),
            StringUtils.getBytes(username + properties.get("AwsUserPoolClientAppId"), "utf-8")));
  }

  public void authenticate() throws ODataException {
    String response;

    String password = properties.get("password");

    // Check auth flow
    if (StringUtils.isEqual(properties.get("authscheme"), "AwsCognitoSrp"))
      response = startSrpAuth();
    else
      response = initiateAuth("USER_PASSWORD_AUTH", password);

    // No prior refresh token is passed, so only one returned in this response is kept.
    processAuthResult(null, response);
  }

  /**
   * Always runs a fresh sign-in first, because the id token it sets is the login for both identity
   * calls.
   */
  public void getCredentials() throws ODataException {
    authenticate();

    HttpRequestExecutor request = createRequest("AWSCognitoIdentityService.GetCredentialsForIdentity");

    String body = "{\"IdentityId\": \"" + getIdentityId() + "\"" + ",\"Logins\":" + "{\"" +
            properties.get("FormattedUserPoolId") + "\":" + "\"" + idToken + "\"" + "}" + "}";

    request.setBody(body);

    String response = new FrameDispatcher().post(request);

    try{
      JsonReaderWrapper reader = parseResponse(response);

      reader.setText("/json/Credentials/AccessKeyId");
      accessKeyId = reader.getTextValue();

      reader.setText("/json/Credentials/SecretKey");
      secretKey = reader.getTextValue();

      reader.setText("/json/Credentials/SessionToken");
      sessionToken = reader.getTextValue();

      reader.setText("/json/Credentials/Expiration");
      expiration = reader.getTextValue();
    }
    catch(RuntimeCryptoException ex){
      throw ErrorFactory2.wrap(ex, ErrorCategory.DATA_SOURCE);
    }
  }

  private void processAuthResult(String refreshToken, String response) throws ODataException {
    try{
      JsonReaderWrapper reader = parseResponse(response);

      reader.setText("/json/AuthenticationResult/AccessToken");
      accessToken = reader.getTextValue();

      reader.setText("/json/AuthenticationResult/ExpiresIn");
      expiresIn = reader.getTextValue();

      reader.setText("/json/AuthenticationResult/IdToken");
      idToken = reader.getTextValue();

      // If provided a new refresh token overide the old one
      if (reader.hasProperty("/json/AuthenticationResult/RefreshToken")) {
        reader.setText("/json/AuthenticationResult/RefreshToken");
        this.refreshToken = reader.getTextValue();
      } else if (!StringUtils.isNullOrEmpty(refreshToken))
        // Otherwise use the refresh token provided if applicable
        this.refreshToken = refreshToken;
    }
    catch(RuntimeCryptoException ex){
      throw ErrorFactory2.wrap(ex, ErrorCategory.DATA_SOURCE);
    }
  }

  private String initiateAuth(String type, String parameter) throws ODataException {
    JsonBuilder builder = new JsonBuilder();
    builder.put("/json/AuthFlow", type, JsonValueType.STRING);
    builder.put("/json/AuthParameters/USERNAME", properties.get("user"), JsonValueType.STRING);

    if (StringUtils.isEqual(type, "USER_PASSWORD_AUTH"))
      builder.put("/json/AuthParameters/PASSWORD", parameter, JsonValueType.STRING);
    else if (StringUtils.isEqual(type, "USER_SRP_AUTH"))
      builder.put("/json/AuthParameters/SRP_A", parameter, JsonValueType.STRING);

    if (!StringUtils.isNullOrEmpty(properties.get("AwsUserPoolClientAppSecret")))
      builder.put("/json/AuthParameters/SECRET_HASH", properties.get("SecretHashBase64Encoded"), JsonValueType.STRING);

    builder.put("/json/ClientId", properties.get("AwsUserPoolClientAppId"), JsonValueType.STRING);

    HttpRequestExecutor request = createRequest("AWSCognitoIdentityProviderService.InitiateAuth");
    request.setBody(builder.toString());
    return new FrameDispatcher().post(request);
  }

  private String startSrpAuth() throws ODataException {
    // Ephemeral Diffie-Hellman secret key
    BigInteger secret = new BigInteger(1, ConfigLoader.randomBytes(128)).mod(srpModulus);

    BigInteger A = srpGenerator.modPow(secret, srpModulus);

    // A value of zero mod N would make the exchange trivial, so it is rejected.
    if (A.mod(srpModulus).equals(BigInteger.ZERO))
      throw ErrorFactory2.wrap(new DataSourceException.Builder().setMessage("A % N cannot be zero").build());

    String parameter = A.toString(16);

    // Response will contain parameters like SrpB, Salt, etc
    String response = initiateAuth("USER_SRP_AUTH", parameter);

    // Must run before the signature is built: it stores the salt, B, secret block and SRP user id
    // that the next steps read.
    processSrpChallenge(response);

    // Value is a string of the format "EEE MMM d HH:mm:ss 'UTC' yyyy";
    String dateNow = DateTimeValue.now().format("EEE MMM d HH:mm:ss 'UTC' yyyy");
    String SECRET_BLOCK = properties.get("SecretBlock");

    byte[] sharedSecret = computeSharedSecret(secret, A);
    // Signed data is pool id without region, SRP user id, decoded secret block and timestamp, in
    // that order.
    byte[] signatureData = StringUtils.concat(new byte[][]{
            StringUtils.getBytes(properties.get("UserPoolIdWithoutRegion"), "utf-8"),
            StringUtils.getBytes(properties.get("UserIdForSrp"), "utf-8"),
            StringUtils.decodeBase64(SECRET_BLOCK),
            StringUtils.getBytes(dateNow, "utf-8")});

    byte[] signature = ConfigLoader.hmac("HmacSHA256", sharedSecret, signatureData);

    JsonBuilder builder = new JsonBuilder();

    builder.put("/json/ClientId", properties.get("AwsUserPoolClientAppId"), JsonValueType.STRING);
    builder.put("/json/ChallengeName", "PASSWORD_VERIFIER", JsonValueType.STRING);
    builder.put("/json/ChallengeResponses/PASSWORD_CLAIM_SECRET_BLOCK", SECRET_BLOCK, JsonValueType.STRING);
    builder.put("/json/ChallengeResponses/PASSWORD_CLAIM_SIGNATURE", StringUtils.encodeBase64(signature), JsonValueType.STRING);
    builder.put("/json/ChallengeResponses/TIMESTAMP", dateNow, JsonValueType.STRING);
    // The username returned by the challenge is used, not the one configured.
    builder.put("/json/ChallengeResponses/USERNAME", properties.get("Username"), JsonValueType.STRING);

    if (!StringUtils.isNullOrEmpty(properties.get("SecretHashBase64Encoded")))
      builder.put("/json/ChallengeResponses/SECRET_HASH", secretHash(properties.get("Username")), JsonValueType.STRING);

    HttpRequestExecutor request = createRequest("AWSCognitoIdentityProviderService.RespondToAuthChallenge");
    request.setBody(builder.toString());
    return new FrameDispatcher().post(request);
  }

  private void processSrpChallenge(String response) throws ODataException {
    try{
      JsonReaderWrapper reader = parseResponse(response);

      reader.setText("/json/ChallengeParameters/SALT");
      properties.put("SaltHex", reader.getTextValue());

      reader.setText("/json/ChallengeParameters/SECRET_BLOCK");
      properties.put("SecretBlock", reader.getTextValue());

      reader.setText("/json/ChallengeParameters/SRP_B");
      properties.put("SRP_B", reader.getTextValue());

      // Check if B % N is zero
      if (new BigInteger(properties.get("SRP_B"), 16).mod(srpModulus).equals(BigInteger.ZERO))
        throw ErrorFactory2.wrap(new DataSourceException.Builder().setMessage("SRP error, B % N cannot be zero").build());

      reader.setText("/json/ChallengeParameters/USER_ID_FOR_SRP");
      properties.put("UserIdForSrp", reader.getTextValue());

      reader.setText("/json/ChallengeParameters/USERNAME");
      properties.put("Username", reader.getTextValue());
    }
    catch(RuntimeCryptoException ex){
      throw ErrorFactory2.wrap(ex, ErrorCategory.DATA_SOURCE);
    }
  }

  private String getIdentityId() throws ODataException {
    try {
      HttpRequestExecutor request = createRequest("AWSCognitoIdentityService.GetId");
      String body = "{\"IdentityPoolId\": \"" + properties.get("AwsIdentityPoolId") + "\"" + ",\"Logins\":" + "{\"" +
              properties.get("FormattedUserPoolId") + "\":" + "\"" + idToken + "\"" + "}" + "}";
      request.setBody(body);

      String response = new FrameDispatcher().post(request);
      JsonReaderWrapper reader = parseResponse(response);

      reader.setText("/json/IdentityId");
      return reader.getTextValue();
    } catch (Exception e) {
      throw ErrorFactory2.wrap(e, ErrorCategory.DATA_SOURCE);
    }
  }

  private byte[] computeSharedSecret(BigInteger secret, BigInteger A) throws ODataException {
    BigInteger B = new BigInteger(properties.get("SRP_B"), 16);

    // u = SHA-256 of A bytes then B bytes; toByteArray may add a leading zero byte for sign, which
    // is part of the hashed input.
    byte[] hash1 = ConfigLoader.digest("SHA256",
            StringUtils.concat(new byte[][]{A.toByteArray(), B.toByteArray()}));

    BigInteger u = new BigInteger(1, hash1);

    // Check if u is zero
    if (u.equals(BigInteger.ZERO))
      throw ErrorFactory2.wrap(new DataSourceException.Builder().setMessage("Hash of A and B cannot be zero").build());

    // Inner password hash covers pool id without region, SRP user id, a colon and the password.
    byte[] hash2 = ConfigLoader.digest("SHA256", StringUtils.getBytes(
            properties.get("UserPoolIdWithoutRegion") + properties.get("UserIdForSrp") + ":" + properties.get("password"),
            "utf-8"));

    BigInteger salt = new BigInteger(properties.get("SaltHex"), 16);

    byte[] hash3 = ConfigLoader.digest("SHA256", StringUtils.concat(new byte[][]{salt.toByteArray(), hash2}));

    BigInteger x = new BigInteger(1, hash3);

    byte[] hash4 = ConfigLoader.digest("SHA256", StringUtils.concat(new byte[][]{srpModulus.toByteArray(), srpGenerator.toByteArray()}));
    BigInteger k = new BigInteger(1, hash4);

    // S = (B - k*g^x)^(a + u*x) mod N, the client side of the SRP shared secret.
    BigInteger S = (B.subtract(k.multiply(srpGenerator.modPow(x, srpModulus)))).modPow(secret.add(u.multiply(x)), srpModulus)
            .mod(srpModulus);

    return deriveKey(u.toByteArray(), S.toByteArray());
  }

  /**
   * HKDF-style expansion with HMAC-SHA256: one 32-byte block suffices for 16 bytes, so N is 1 and
   * the key is the first 16 bytes of that block.
   */
  private byte[] deriveKey(byte[] salt, byte[] inputKey) throws ODataException {
    byte[] info = StringUtils.getBytes("Caldera Derived Key", "utf-8");
    int length = 16;

    byte[] prk = ConfigLoader.hmac("HmacSHA256", salt, inputKey);
    byte[] okm = new byte[length];

    int N = (int) Math.ceil((double) (length) / 32);

    byte[] prevMac = new byte[0];
    int offset = 0;

    for (int i = 0; i < N; i++) {
      byte[] hmacInput = StringUtils.concat(new byte[][]{prevMac, info, new byte[]{(byte) (i + 1)}});
      byte[] stepMac = ConfigLoader.hmac("HmacSHA256", prk, hmacInput);

      for (int j = 0; j < stepMac.length && offset < length; j++, offset++)
        okm[offset] = stepMac[j];

      prevMac = stepMac;
    }

    return okm;
  }

  private JsonReaderWrapper parseResponse(String response) {
    JsonReaderWrapper reader = new JsonReaderWrapper();
    reader.setStrict(true);
    reader.getStringProperty("StringProcessingOptions=3");
    reader.setRoot(response);
    reader.finish();
    return reader;
  }

  /**
   * Identity-pool calls go to the cognito-identity host with credentials cleared; all others go to
   * cognito-idp. The target header selects the operation.
   */
  private HttpRequestExecutor createRequest(String headerParam) throws ODataException {
    HttpRequest request = new HttpRequest(properties, config.getSettings().getLogger());
    request.setContentType("application/x-amz-json-1.1");

    String region = properties.get("CognitoResolvedRegion");

    if (StringUtils.isEqual(headerParam, "AWSCognitoIdentityService.GetId") ||
            StringUtils.isEqual(headerParam, "AWSCognitoIdentityService.GetCredentialsForIdentity")) {
      request.setUsername(null);
      request.setAuthorization(null);
      request.setUrl(StringUtils.format("https://cognito-identity.{0}/", new String[]{AwsV4Signer.getRegionDisplayName(region)}));
    } else
      request.setUrl(StringUtils.format("https://cognito-idp.{0}/", new String[]{AwsV4Signer.getRegionDisplayName(region)}));

    if (!StringUtils.isNullOrEmpty(headerParam))
      request.addHeader("x-amz-target", headerParam);

    return new HttpRequestExecutor(request);
  }

  // Getters for retrieved credentials
  public String getAccessKeyId() { return accessKeyId; }
  public String getSecretKey() { return secretKey; }
  public String getSessionToken() { return sessionToken; }
  public String getExpiration() { return expiration; }
}
