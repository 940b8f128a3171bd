package LorbeVel;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * WS-Trust sign-in of federated Azure AD users. discoverFederation asks Azure AD's user realm
 * discovery whether the user's domain is federated and, when it is, keeps the federation's
 * WS-Trust (usernamemixed) endpoint; getAssertion sends the user's name and password there and
 * returns the SAML assertion the identity provider issues, which is then exchanged for a token
 * with the saml_1 grant.
 */
final class WsTrustClient {

	/** The parameters discoverFederation fills and getAssertion reads. */
	static final String ENDPOINT = "wstrust_url";
	static final String AUDIENCE = "wstrust_audience";

	private static final String DEFAULT_AUDIENCE = "urn:federation:MicrosoftOnline";
	private static final String ISSUE_ACTION = "http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue";
	private static final String ASSERTION_PATH = "/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion";
	private static final String FAULT_PATH = "/Envelope/Body/Fault/Reason/Text";

	private WsTrustClient() {
	}

	/**
	 * True when the user (request's "user") belongs to a federated domain that offers WS-Trust;
	 * result then holds its endpoint (wstrust_url) and audience (wstrust_audience).
	 */
	static boolean discoverFederation(Parameters request, Parameters result, SchemaAccess connection) throws ODataException {
		String user = request.get("user");
		if (StringUtils.isEmpty(user)) {
			return false;
		}
		HttpRequest http = new HttpRequest(request, connection.getLogger());
		http.setUrl(CloudEndpoints.userRealmUrl(CloudEndpoints.cloudName(connection.get("AzureEnvironment")), user));
		http.setAccept("application/json");
		String body = new FrameDispatcher().sendRequest(new HttpRequestExecutor(http), "GET");

		JsonSource realm = new JsonSource();
		realm.parse(body);
		if (!StringUtils.equalsIgnoreCase(value(realm, "/json/account_type"), "Federated")
				|| !StringUtils.equalsIgnoreCase(value(realm, "/json/federation_protocol"), "WSTrust")
				|| StringUtils.isEmpty(value(realm, "/json/federation_active_auth_url"))) {
			return false;
		}
		result.set(ENDPOINT, value(realm, "/json/federation_active_auth_url"));
		result.set(AUDIENCE, StringUtils.defaultIfEmpty(value(realm, "/json/cloud_audience_urn"), DEFAULT_AUDIENCE));
		return true;
	}

	/**
	 * Asks the federation's WS-Trust endpoint (federation's wstrust_url) for a SAML assertion with
	 * the user and password of credentials; returns the assertion's XML. A SOAP fault is reported
	 * with its reason.
	 */
	static String getAssertion(Parameters credentials, Parameters federation, SchemaAccess connection) throws ODataException {
		String endpoint = federation.get(ENDPOINT);
		if (StringUtils.isEmpty(endpoint)) {
			throw ErrorFactory2.create(new DataSourceException("The user's domain has no WS-Trust endpoint."));
		}
		HttpRequest http = new HttpRequest(credentials, connection.getLogger());
		http.setUrl(endpoint);
		http.setContentType("application/soap+xml; charset=utf-8");
		http.addHeader("SOAPAction", ISSUE_ACTION);
		HttpRequestExecutor executor = new HttpRequestExecutor(http);
		executor.setBody(buildRequest(endpoint, StringUtils.defaultIfEmpty(federation.get(AUDIENCE), DEFAULT_AUDIENCE),
				credentials.get("user"), credentials.get("password")));
		String response = new FrameDispatcher().sendRequest(executor, "POST");

		DbWrapper xml = new DbWrapper();
		xml.load(response);
		if (!xml.exists(ASSERTION_PATH)) {
			String reason = "Unrecognized response from the WS-Trust endpoint.";
			if (xml.exists(FAULT_PATH)) {
				xml.select(FAULT_PATH);
				reason = xml.getText();
			}
			throw ErrorFactory2.create(new DataSourceException(reason));
		}
		xml.select(ASSERTION_PATH);
		return xml.getXml();
	}

	/** A WS-Trust 2005 RequestSecurityToken (SOAP 1.2) carrying a UsernameToken. */
	private static String buildRequest(String endpoint, String audience, String user, String password) {
		Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
		return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\""
				+ " xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
				+ "<s:Header>"
				+ "<a:Action s:mustUnderstand=\"1\">" + ISSUE_ACTION + "</a:Action>"
				+ "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
				+ "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
				+ "<a:To s:mustUnderstand=\"1\">" + escape(endpoint) + "</a:To>"
				+ "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<u:Timestamp u:Id=\"_0\"><u:Created>" + now + "</u:Created><u:Expires>" + now.plus(10, ChronoUnit.MINUTES)
				+ "</u:Expires></u:Timestamp>"
				+ "<o:UsernameToken u:Id=\"uuid-" + UUID.randomUUID() + "\"><o:Username>" + escape(user) + "</o:Username>"
				+ "<o:Password>" + escape(password) + "</o:Password></o:UsernameToken>"
				+ "</o:Security>"
				+ "</s:Header>"
				+ "<s:Body>"
				+ "<t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
				+ "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference><a:Address>"
				+ escape(audience) + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
				+ "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
				+ "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
				+ "</t:RequestSecurityToken>"
				+ "</s:Body>"
				+ "</s:Envelope>";
	}

	private static String value(JsonSource json, String path) {
		return json.selectPath(path) ? json.getValue() : null;
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
