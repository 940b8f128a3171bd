package LorbeVel;

/**
 * Assumes an IAM role (STS AssumeRole for RoleARN) with the AccessKey and SecretKey (and, for
 * temporary credentials, SecurityToken) of its settings, and keeps the temporary credentials STS
 * returns. The session is named by _role_session_name, else by the current time.
 */
class CredentialsResponse extends AwsCredentialProvider {

	@Override
	public void signRequest(Connection2 connector, Parameters parameters) throws ODataException {
		setServiceName("AssumeRole");
		prepareRequest(connector, parameters);
		String sessionName = StringUtils.defaultIfEmpty(parameters.get("_role_session_name"), String.valueOf(System.currentTimeMillis()));
		String queryString = request.getUrl() + "?Action=AssumeRole&RoleArn=" + TextUtil.urlEncode(parameters.get("RoleARN"), true)
				+ "&RoleSessionName=" + TextUtil.urlEncode(sessionName, true) + "&Version=2011-06-15";
		if (!StringUtils.isEmpty(parameters.get("SecurityToken"))) {
			request.addHeader("x-amz-security-token", parameters.get("SecurityToken"));
		}
		String authorization = AwsV4Signer.buildAuthorization("sts", parameters.get("AccessKey"), parameters.get("SecretKey"),
				requestDate, region, "GET", queryString, "", request.getHeaders());
		request.setAuthorization(authorization);
		// The URL sent is the one that was signed.
		request.setUrl(queryString);
		sendRequest(request, "GET", null, null, true);
	}
}
