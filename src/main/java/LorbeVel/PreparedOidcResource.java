package LorbeVel;

/**
 * The metadata an OpenID provider publishes at .well-known/openid-configuration (OpenID Connect
 * Discovery 1.0), as OpenIdConfigFetcher reads it: its endpoints (authorization_endpoint as
 * authorizationUrl, token_endpoint as tokenUrl) and what it supports. Members absent from the
 * document stay null (false for the flags).
 */
public class PreparedOidcResource {
	public final String issuer;
	public final String authorizationUrl;
	public final String tokenUrl;
	public final String userinfoEndpoint;
	public final String jwksUri;
	public final String registrationEndpoint;
	public final String serviceDocumentation;
	public final String opPolicyUri;
	public final String opTosUri;
	public final String[] scopesSupported;
	public final String[] responseTypesSupported;
	public final String[] responseModesSupported;
	public final String[] grantTypesSupported;
	public final String[] acrValuesSupported;
	public final String[] subjectTypesSupported;
	public final String[] idTokenSigningAlgValuesSupported;
	public final String[] idTokenEncryptionAlgValuesSupported;
	public final String[] idTokenEncryptionEncValuesSupported;
	public final String[] userinfoSigningAlgValuesSupported;
	public final String[] userinfoEncryptionAlgValuesSupported;
	public final String[] userinfoEncryptionEncValuesSupported;
	public final String[] requestObjectSigningAlgValuesSupported;
	public final String[] requestObjectEncryptionAlgValuesSupported;
	public final String[] requestObjectEncryptionEncValuesSupported;
	public final String[] tokenEndpointAuthMethodsSupported;
	public final String[] tokenEndpointAuthSigningAlgValuesSupported;
	public final String[] displayValuesSupported;
	public final String[] claimTypesSupported;
	public final String[] claimsSupported;
	public final String[] claimsLocalesSupported;
	public final String[] uiLocalesSupported;
	public final boolean requestParameterSupported;
	public final boolean requestUriParameterSupported;
	public final boolean requireRequestUriRegistration;

	private PreparedOidcResource(Builder builder) {
		issuer = builder.issuer;
		authorizationUrl = builder.authorizationUrl;
		tokenUrl = builder.tokenUrl;
		userinfoEndpoint = builder.userinfoEndpoint;
		jwksUri = builder.jwksUri;
		registrationEndpoint = builder.registrationEndpoint;
		serviceDocumentation = builder.serviceDocumentation;
		opPolicyUri = builder.opPolicyUri;
		opTosUri = builder.opTosUri;
		scopesSupported = builder.scopesSupported;
		responseTypesSupported = builder.responseTypesSupported;
		responseModesSupported = builder.responseModesSupported;
		grantTypesSupported = builder.grantTypesSupported;
		acrValuesSupported = builder.acrValuesSupported;
		subjectTypesSupported = builder.subjectTypesSupported;
		idTokenSigningAlgValuesSupported = builder.idTokenSigningAlgValuesSupported;
		idTokenEncryptionAlgValuesSupported = builder.idTokenEncryptionAlgValuesSupported;
		idTokenEncryptionEncValuesSupported = builder.idTokenEncryptionEncValuesSupported;
		userinfoSigningAlgValuesSupported = builder.userinfoSigningAlgValuesSupported;
		userinfoEncryptionAlgValuesSupported = builder.userinfoEncryptionAlgValuesSupported;
		userinfoEncryptionEncValuesSupported = builder.userinfoEncryptionEncValuesSupported;
		requestObjectSigningAlgValuesSupported = builder.requestObjectSigningAlgValuesSupported;
		requestObjectEncryptionAlgValuesSupported = builder.requestObjectEncryptionAlgValuesSupported;
		requestObjectEncryptionEncValuesSupported = builder.requestObjectEncryptionEncValuesSupported;
		tokenEndpointAuthMethodsSupported = builder.tokenEndpointAuthMethodsSupported;
		tokenEndpointAuthSigningAlgValuesSupported = builder.tokenEndpointAuthSigningAlgValuesSupported;
		displayValuesSupported = builder.displayValuesSupported;
		claimTypesSupported = builder.claimTypesSupported;
		claimsSupported = builder.claimsSupported;
		claimsLocalesSupported = builder.claimsLocalesSupported;
		uiLocalesSupported = builder.uiLocalesSupported;
		requestParameterSupported = builder.requestParameterSupported;
		requestUriParameterSupported = builder.requestUriParameterSupported;
		requireRequestUriRegistration = builder.requireRequestUriRegistration;
	}

	public static class Builder {
		private String issuer;
		private String authorizationUrl;
		private String tokenUrl;
		private String userinfoEndpoint;
		private String jwksUri;
		private String registrationEndpoint;
		private String serviceDocumentation;
		private String opPolicyUri;
		private String opTosUri;
		private String[] scopesSupported;
		private String[] responseTypesSupported;
		private String[] responseModesSupported;
		private String[] grantTypesSupported;
		private String[] acrValuesSupported;
		private String[] subjectTypesSupported;
		private String[] idTokenSigningAlgValuesSupported;
		private String[] idTokenEncryptionAlgValuesSupported;
		private String[] idTokenEncryptionEncValuesSupported;
		private String[] userinfoSigningAlgValuesSupported;
		private String[] userinfoEncryptionAlgValuesSupported;
		private String[] userinfoEncryptionEncValuesSupported;
		private String[] requestObjectSigningAlgValuesSupported;
		private String[] requestObjectEncryptionAlgValuesSupported;
		private String[] requestObjectEncryptionEncValuesSupported;
		private String[] tokenEndpointAuthMethodsSupported;
		private String[] tokenEndpointAuthSigningAlgValuesSupported;
		private String[] displayValuesSupported;
		private String[] claimTypesSupported;
		private String[] claimsSupported;
		private String[] claimsLocalesSupported;
		private String[] uiLocalesSupported;
		private boolean requestParameterSupported;
		private boolean requestUriParameterSupported;
		private boolean requireRequestUriRegistration;

		public Builder setIssuer(String value) {
			issuer = value;
			return this;
		}

		public Builder setAuthorizationEndpoint(String value) {
			authorizationUrl = value;
			return this;
		}

		public Builder setTokenEndpoint(String value) {
			tokenUrl = value;
			return this;
		}

		public Builder setUserinfoEndpoint(String value) {
			userinfoEndpoint = value;
			return this;
		}

		public Builder setJwksUri(String value) {
			jwksUri = value;
			return this;
		}

		public Builder setRegistrationEndpoint(String value) {
			registrationEndpoint = value;
			return this;
		}

		public Builder setServiceDocumentation(String value) {
			serviceDocumentation = value;
			return this;
		}

		public Builder setOpPolicyUri(String value) {
			opPolicyUri = value;
			return this;
		}

		public Builder setOpTosUri(String value) {
			opTosUri = value;
			return this;
		}

		public Builder setScopesSupported(String[] value) {
			scopesSupported = value;
			return this;
		}

		public Builder setResponseTypesSupported(String[] value) {
			responseTypesSupported = value;
			return this;
		}

		public Builder setResponseModesSupported(String[] value) {
			responseModesSupported = value;
			return this;
		}

		public Builder setGrantTypesSupported(String[] value) {
			grantTypesSupported = value;
			return this;
		}

		public Builder setAcrValuesSupported(String[] value) {
			acrValuesSupported = value;
			return this;
		}

		public Builder setSubjectTypesSupported(String[] value) {
			subjectTypesSupported = value;
			return this;
		}

		public Builder setIdTokenSigningAlgValuesSupported(String[] value) {
			idTokenSigningAlgValuesSupported = value;
			return this;
		}

		public Builder setIdTokenEncryptionAlgValuesSupported(String[] value) {
			idTokenEncryptionAlgValuesSupported = value;
			return this;
		}

		public Builder setIdTokenEncryptionEncValuesSupported(String[] value) {
			idTokenEncryptionEncValuesSupported = value;
			return this;
		}

		public Builder setUserinfoSigningAlgValuesSupported(String[] value) {
			userinfoSigningAlgValuesSupported = value;
			return this;
		}

		public Builder setUserinfoEncryptionAlgValuesSupported(String[] value) {
			userinfoEncryptionAlgValuesSupported = value;
			return this;
		}

		public Builder setUserinfoEncryptionEncValuesSupported(String[] value) {
			userinfoEncryptionEncValuesSupported = value;
			return this;
		}

		public Builder setRequestObjectSigningAlgValuesSupported(String[] value) {
			requestObjectSigningAlgValuesSupported = value;
			return this;
		}

		public Builder setRequestObjectEncryptionAlgValuesSupported(String[] value) {
			requestObjectEncryptionAlgValuesSupported = value;
			return this;
		}

		public Builder setRequestObjectEncryptionEncValuesSupported(String[] value) {
			requestObjectEncryptionEncValuesSupported = value;
			return this;
		}

		public Builder setTokenEndpointAuthMethodsSupported(String[] value) {
			tokenEndpointAuthMethodsSupported = value;
			return this;
		}

		public Builder setTokenEndpointAuthSigningAlgValuesSupported(String[] value) {
			tokenEndpointAuthSigningAlgValuesSupported = value;
			return this;
		}

		public Builder setDisplayValuesSupported(String[] value) {
			displayValuesSupported = value;
			return this;
		}

		public Builder setClaimTypesSupported(String[] value) {
			claimTypesSupported = value;
			return this;
		}

		public Builder setClaimsSupported(String[] value) {
			claimsSupported = value;
			return this;
		}

		public Builder setClaimsLocalesSupported(String[] value) {
			claimsLocalesSupported = value;
			return this;
		}

		public Builder setUiLocalesSupported(String[] value) {
			uiLocalesSupported = value;
			return this;
		}

		public Builder setRequestParameterSupported(boolean value) {
			requestParameterSupported = value;
			return this;
		}

		public Builder setRequestUriParameterSupported(boolean value) {
			requestUriParameterSupported = value;
			return this;
		}

		public Builder setRequireRequestUriRegistration(boolean value) {
			requireRequestUriRegistration = value;
			return this;
		}

		public PreparedOidcResource build() {
			return new PreparedOidcResource(this);
		}
	}
}
