package LorbeVel;

/**
 * The AWS credentials provider implementation that returns temporary credentials using SAML assertion.
 *
 */
public class SamlRoleAssumer extends AwsCredentialProvider {
  /**
   * Helper method for obtaining the temporary credentials for the provided role ARN.
   * <p>
   * This method uses the provided SAML assertion to request temporary credentials by invoking the Lake Formation
   * operation AssumeDecoratedRoleWithSAML.
   *
   * @param session A Connection2 that provides access to the underlying client.
   * @param settings A Parameters instance that contains the values for the Provider.
   * @throws ODataException if the request fails.
   */
  @Override
  public void signRequest(Connection2 session, Parameters settings) throws ODataException {
    String samlResponse = settings.getString("SamlAssertion");
    String roleArn = settings.getString("RoleARN");
    String principalArn = settings.getString("PrincipalARN");

    Parameters headers = ConfigFactory.createEmpty();
    // STS answers a JSON request's errors as {"Error":{"Code":..,"Message":..}}; only the message
    // path is registered.
    StringUtils.registerErrorPaths(headers, new String[] { "/json/Error/Message" }, new String[0]);

    HttpRequest request = new HttpRequest(settings, session.getLogger());
    request.setContentType("application/json");
    request.setAccept("application/json");
    request.applyRetrySettings(headers);
    request.addHeader("x-amz-date", DateTimeValue.now().format("yyyyMMdd'T'HHmmssZ"));
    addSensitiveParams(request);

    JsonBuilder rootBuilder = new JsonBuilder();
    rootBuilder.begin(true);

    rootBuilder.add("/json/RoleArn", roleArn, LocationType.STRING);
    rootBuilder.add("/json/PrincipalArn", principalArn, LocationType.STRING);
    rootBuilder.add("/json/SAMLAssertion", samlResponse, LocationType.STRING);

    // Build the Lake Formation endpoint for the configured region
    String region = AwsV4Signer.getRegionDisplayName(getRegion(settings));
    // The host is built from the region name, with the operation name placed in the path.
    request.setUrl("https://lakeformation." + region + "/AssumeDecoratedRoleWithSAML");

    // Process the response and set the temporary credentials.

    sendRequest(request, "POST", rootBuilder.toString(), null, true);
    
    // Converts the epoch time to DateTimeValue object.
    double value = Double.parseDouble(this.expiration);
    this.expiration = DateTimeValue.fromEpoch((long)value, true).toString();
  }
}
