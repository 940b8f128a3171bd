package LorbeVel;

import java.util.Vector;

public class SamlTokenRequest extends HttpRequest implements LoggerCallback {
   private int maxAttempts = 5;
   private String applicationUrn = "";
   private String clientName = "";
   private String domainName = "";
   private String emailAddress = "";
   private String policyName = "";
   private String tenantName = "";

   private String serviceName = "";
   private String instanceName = "";
   private int assertionCount;
   private Vector assertionList;
   private StringList2 audienceRestrictions = new StringList2();


   private String issuerName = "";
   private String subjectName = "";
   private String authUrl = "";

   private String userRealm = "";
   private String samlToken = "";
   private String securityToken = "";

   private AbstractHeader requestHandler;
   private SamlConfig config;
   private boolean decryptAssertion;
   private String nameClaimUri = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name";
   private String ssoDomain;
   //Xpath to select the correct assertion
   private String assertionXPath = "/Assertion";
   private String encryptedAssertionXPath = "/EncryptedAssertion";

   //Share Point Online
   private String idcrlType = "";
   private String idcrlEndPoint = "";
   private String idcrlRootDomain = "";
   private String idcrlPolicy = "";
   private StringBuffer rawRequest;
   private StringBuffer rawResponse;

   /**
    * The target is cast to SamlConfig, so any other target type fails at construction.
    */
   public SamlTokenRequest(Object target, Object options) {
      super(target, options);
      requestHandler = new AbstractHeader(this, options);
      requestHandler.setInternal(true);
      config = (SamlConfig)((SamlConfig)target);
      assertionList = new Vector();
      assertionCount = 0;
      setInternalUse(true);
   }

   public String getApplicationUrn() {
      return applicationUrn;
   }

   public String getUserRealm() {
      return userRealm;
   }

   public void setUserRealm(String value) {
      userRealm = value;
   }

   @Override
   protected String handleParameter(ParameterToken token) throws SshException {
      String result;
      if (token.nameEquals("DecryptAssertion")) {
         if (token.isValueless()) {
            result = decryptAssertion + "";
            return result;
         }

         decryptAssertion = token.asBoolean();
      } else if (token.nameEquals("RawRequest")) {
         if (token.isValueless()) {
            // rawRequest stays null until a cookie fetch has logged a request, so reading it
            // earlier returns an empty value.
            result = (rawRequest == null ? "" : rawRequest.toString()) + "";
            return result;
         }
      } else if (token.nameEquals("RawResponse")) {
         if (token.isValueless()) {
            // Same as RawRequest: rawResponse exists only after a cookie fetch has run.
            result = (rawResponse == null ? "" : rawResponse.toString()) + "";
            return result;
         }
      } else if (token.nameEquals("UserRealm")) {
         if (token.isValueless()) {
            result = getUserRealm() + "";
            return result;
         }

         setUserRealm(token.getRawValue());
      } else if (token.nameEquals("SSODomain")) {
         if (token.isValueless()) {
            return ssoDomain;
         }

         ssoDomain = token.getRawValue();
      } else if (token.nameEquals("IDCRL_Type")) {
         // The IDCRL settings are read-only here; a supplied value is ignored.
         if (token.isValueless()) {
            result = idcrlType + "";
            return result;
         }
      } else if (token.nameEquals("IDCRL_EndPoint")) {
         if (token.isValueless()) {
            result = idcrlEndPoint + "";
            return result;
         }
      } else if (token.nameEquals("IDCRL_RootDomain")) {
         if (token.isValueless()) {
            result = idcrlRootDomain + "";
            return result;
         }
      } else if (token.nameEquals("IDCRL_Policy")) {
         if (token.isValueless()) {
            result = idcrlPolicy + "";
            return result;
         }
      } else {
         if (token.nameEquals("SPOnlineCookie")) {
            // Any SPOnlineCookie access, with or without a value, performs the network fetch and
            // returns its result.
            return fetchSpOnlineCookie();
         }

         if (token.nameEquals("AssertionXPath")) {
            if (token.isValueless()) {
               return assertionXPath;
            }

            assertionXPath = token.getRawValue();
         } else if (token.nameEquals("EncryptedAssertionXPath")) {
            if (token.isValueless()) {
               return encryptedAssertionXPath;
            }

            encryptedAssertionXPath = token.getRawValue();
         } else {
            if (token.nameEquals("AssertionAudienceCount") && token.isValueless()) {
               result = audienceRestrictions.size() + "";
               return result;
            }

            if (token.nameEquals("AssertionAudienceValue") && token.isValueless()) {
               // The token index selects the audience entry and must lie within the
               // AssertionAudienceCount range.
               return audienceRestrictions.get(token.getIndex());
            }

            // Unrecognised names go to the base class handler.
            return super.handleParameter(token);
         }
      }

      return "";
   }

   public String getSecurityToken() {
      return securityToken;
   }

   private String fetchSpOnlineCookie() {
      String result = "";
      String target = getApplicationUrn();
      if (StringUtils.isEmpty(target)) {
         throw new SshException(602, "Application URN must be set.");
      } else {
         // An empty endpoint falls back to the default IDCRL service path, appended to the
         // application URN.
         String endPoint = idcrlEndPoint;
         if (StringUtils.isEmpty(endPoint)) {
            endPoint = "/_vti_bin/idcrl.svc/";
         }

         String token = getSecurityToken();
         if (token.startsWith("<wsse:BinarySecurityToken")) {
            // A wrapped binary token is stripped to its inner text: everything after the first '>'
            // and before the last closing tag.
            token = token.substring(token.indexOf(62) + 1, token.lastIndexOf("</"));
         }

         useOwnRequest(requestHeaders);
         setRequestCount(1);
         setRequestCharset("utf-8");
         String version = idcrlType;
         // An empty type defaults to BPOSIDCRL, which becomes the scheme word of the request line
         // ahead of the token.
         if (StringUtils.isEmpty(idcrlType)) {
            version = "BPOSIDCRL";
         }

         setRequestLine(version + " " + token);
         setRequestBody("");

         try {
            writeToUrl(target + endPoint);
            if (getResponseCount() > 0) {
               result = getResponse(0).toString();
            }
         } finally {
            // Logging sits in finally so a failed send still records the exchange.
            logRawRequest();
            logRawResponse();
         }

         return result;
      }
   }

   private void logRawRequest() {
      if (rawRequest == null) {
         rawRequest = new StringBuffer();
      }

      // Prefers the headers actually sent, falling back to the prepared ones when none were
      // recorded.
      byte[] msg = sentRequestHeaders != null ? sentRequestHeaders : requestHeaders;
      rawRequest.append(StringUtil.fromBytes(msg));
      rawRequest.append(StringUtil.fromBytes(requestBody.toByteArray()));
      // Each exchange is appended with a separator, so the log grows across repeated fetches.
      rawRequest.append("\r\n====================\r\n");
   }

   private void logRawResponse() {
      if (rawResponse == null) {
         rawResponse = new StringBuffer();
      }

      rawResponse.append(getResponseStatus());
      rawResponse.append("\r\n");
      rawResponse.append(getResponseHeaders());
      rawResponse.append("\r\n");
      rawResponse.append(StringUtil.fromBytes(getResponseBody()));
      rawResponse.append("\r\n");
      rawResponse.append("====================\r\n");
   }

   /**
    * The callback methods are empty because this class ignores table events.
    */
   @Override
   public void onTableStart(String tableName) {
   }

   @Override
   public void onColumn(String colName) {
   }

   @Override
   public void addIndex(String tableName, String indexName, String colName, boolean isUnique) {
   }

   @Override
   public void endTable(String tableName) {
   }

   @Override
   public void addValues(String colName, String[] values) {
   }

   @Override
   public void onRowEnd(String tableName) {
   }

   @Override
   public void onNull(String colName) {
   }

   @Override
   public void onStringValue(String value) {
   }

   @Override
   public void setAlias(String tableName, String value) {
   }

   @Override
   public void addForeignKey(String tableName, String parentTable, String colName, boolean isUnique) {
   }

   @Override
   public void setComment(String tableName, String comment) {
   }

   public void setRequestText(String value) {
      requestHandler.setRequestText(value);
   }

   /**
    * These connection options always throw; the SAML token request does not support them.
    */
   public void setSecondaryUrl(String value) {
      throw new SshException(-1, "not supported.");
   }

   public void setProxyHost(String value) {
      throw new SshException(-1, "not supported.");
   }

   public void setProxyPort(String value) {
      throw new SshException(-1, "not supported.");
   }

   public void setProxyUser(String value) {
      throw new SshException(-1, "not supported.");
   }
}
