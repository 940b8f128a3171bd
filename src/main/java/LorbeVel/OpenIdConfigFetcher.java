package LorbeVel;

import java.io.ByteArrayInputStream;

/**
 * Fetches the OpenId configuration and parses it into a PreparedOidcResource object.
 */
public class OpenIdConfigFetcher {

  private final String discoveryUrl;
  private final Connection2 connection;

  /**
   * Adds a slash only if the service URL lacks one, then appends the discovery path.
   */
  public OpenIdConfigFetcher(Connection2 connection, String serviceUrl) {
    this.connection = connection;
    this.discoveryUrl =
        serviceUrl
            + (StringUtils.endsWith(serviceUrl, "/", false) ? "" : "/")
            + ".well-known/openid-configuration";
  }

  /** Download and parse config. */
  public PreparedOidcResource fetch() throws ODataException {
    return parse(download());
  }

  private byte[] download() throws ODataException {
    HttpRequest request;
    try {
      // Setup failures are rewrapped as CodedException; doGet errors pass through unwrapped.
      request = ConfigLoader.createRequest(connection);
    } catch (ODataException e) {
      throw new CodedException(e);
    }
    request.setUrl(discoveryUrl);
    HttpRequestExecutor executor = new HttpRequestExecutor(request);
    ResponseBuffer consumer = new ResponseBuffer();
    executor.setResponseHandler(consumer);
    executor.doGet();
    try {
      return consumer.toByteArray();
    } catch (ODataException e) {
      throw new CodedException(e);
    }
  }

  /**
   * Each member is optional: absent keys leave the builder field unset.
   */
  private PreparedOidcResource parse(byte[] json) {
    JsonSource source = new JsonSource();
    source.setBuildDom(true);
    source.setInput(new String(json, java.nio.charset.StandardCharsets.UTF_8));
    source.config("StringProcessingOptions=1");
    source.parse();

    PreparedOidcResource.Builder builder = new PreparedOidcResource.Builder();

    if (source.selectPath("/json/issuer")) {
      builder.setIssuer(source.getValue());
    }

    if (source.selectPath("/json/authorization_endpoint")) {
      builder.setAuthorizationEndpoint(source.getValue());
    }

    if (source.selectPath("/json/token_endpoint")) {
      builder.setTokenEndpoint(source.getValue());
    }

    if (source.selectPath("/json/userinfo_endpoint")) {
      builder.setUserinfoEndpoint(source.getValue());
    }

    if (source.selectPath("/json/jwks_uri")) {
      builder.setJwksUri(source.getValue());
    }

    if (source.selectPath("/json/registration_endpoint")) {
      builder.setRegistrationEndpoint(source.getValue());
    }

    if (source.selectPath("/json/scopes_supported")) {
      builder.setScopesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/response_types_supported")) {
      builder.setResponseTypesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/response_modes_supported")) {
      builder.setResponseModesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/grant_types_supported")) {
      builder.setGrantTypesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/acr_values_supported")) {
      builder.setAcrValuesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/subject_types_supported")) {
      builder.setSubjectTypesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/id_token_signing_alg_values_supported")) {
      builder.setIdTokenSigningAlgValuesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/id_token_encryption_alg_values_supported")) {
      builder.setIdTokenEncryptionAlgValuesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/id_token_encryption_enc_values_supported")) {
      builder.setIdTokenEncryptionEncValuesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/userinfo_signing_alg_values_supported")) {
      builder.setUserinfoSigningAlgValuesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/userinfo_encryption_alg_values_supported")) {
      builder.setUserinfoEncryptionAlgValuesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/userinfo_encryption_enc_values_supported")) {
      builder.setUserinfoEncryptionEncValuesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/request_object_signing_alg_values_supported")) {
      builder.setRequestObjectSigningAlgValuesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/request_object_encryption_alg_values_supported")) {
      builder.setRequestObjectEncryptionAlgValuesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/request_object_encryption_enc_values_supported")) {
      builder.setRequestObjectEncryptionEncValuesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/token_endpoint_auth_methods_supported")) {
      builder.setTokenEndpointAuthMethodsSupported(readStringArray(source));
    }

    if (source.selectPath("/json/token_endpoint_auth_signing_alg_values_supported")) {
      builder.setTokenEndpointAuthSigningAlgValuesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/display_values_supported")) {
      builder.setDisplayValuesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/claim_types_supported")) {
      builder.setClaimTypesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/claims_supported")) {
      builder.setClaimsSupported(readStringArray(source));
    }

    if (source.selectPath("/json/service_documentation")) {
      builder.setServiceDocumentation(source.getValue());
    }

    if (source.selectPath("/json/claims_locales_supported")) {
      builder.setClaimsLocalesSupported(readStringArray(source));
    }

    if (source.selectPath("/json/ui_locales_supported")) {
      builder.setUiLocalesSupported(readStringArray(source));
    }

    // This key is read twice; the second read overwrites the first with the same value.
    if (source.selectPath("/json/request_parameter_supported")) {
      builder.setRequestParameterSupported(readBoolean(source));
    }

    if (source.selectPath("/json/request_parameter_supported")) {
      builder.setRequestParameterSupported(readBoolean(source));
    }

    if (source.selectPath("/json/request_uri_parameter_supported")) {
      builder.setRequestUriParameterSupported(readBoolean(source));
    }

    if (source.selectPath("/json/require_request_uri_registration")) {
      builder.setRequireRequestUriRegistration(readBoolean(source));
    }

    if (source.selectPath("/json/op_policy_uri")) {
      builder.setOpPolicyUri(source.getValue());
    }

    if (source.selectPath("/json/op_tos_uri")) {
      builder.setOpTosUri(source.getValue());
    }

    return builder.build();
  }

  /**
   * Copies each child value of the selected JSON array; an empty array gives a zero-length result.
   */
  private String[] readStringArray(JsonSource source) {
    int count = source.getChildCount();
    String[] results = new String[count];
    for (int i = 0; i < count; ++i) results[i] = source.getChildValue(i);
    return results;
  }

  private boolean readBoolean(JsonSource source) {
    // Any value type other than 4 is rejected with the raw value in the message.
    if (source.getValueType() != 4) {
      throw new CodedException("Value cannot be converted to boolean: '" + source.getValue() + "'");
    }
    // Comparison is case-insensitive; anything other than "true" is false.
    return StringUtils.equalsIgnoreCase(source.getValue(), "true");
  }
}
