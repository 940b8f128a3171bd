package LorbeVel;

/**
 * Generates an Authorization URL for the OAuth provider with desired
 * parameters.
 *
 */
public class OAuthAuthUrlBuilder implements Authenticator
{

	@Override
	public String getAuthUrl()
	{
		return null;
	}

	@Override
	public void configure(ConfigSession session) throws ODataException
	{
		validateParameters(session.getConfig());
		OAuthBuilder builder = OAuthBuilder.fromSession(session);
		// PKCE is used only when AuthScheme is OAuthPKCE, compared without case.
		boolean pkceEnabled = StringUtils.equalsIgnoreCase(
				session.getProperty("AuthScheme"),
				"OAuthPKCE");
		if (pkceEnabled)
		{
			builder.setPkceEnabled(true);
			builder.setChallengeMethod("SHA256");
			String verifier = session
					.getProperty("PKCEVerifier");
			// With no verifier configured, the builder keeps whatever verifier it already has.
			// That verifier is stored after the URL is built.
			if (!StringUtils.isEmpty(verifier))
			{
				builder.setCodeVerifier(verifier);
			}
		}
		String url = OAuthLoginHandler.buildAuthUrl(builder, session);
		// The URL and verifier are written to the session before save, so both persist together.
		session.setProperty("url", url);
		if (pkceEnabled)
		{
			session.setProperty("pkceverifier", builder.getCodeVerifier());
		}
		session.save();
	}

	private static void validateParameters(Parameters config)
			throws ODataException
	{
		// client_id and scope have no default, so they are required. The other attributes are
		// optional but must be one of the listed values.
		new AttributeValidator("client_id").validate(config);
		new AttributeValidator("scope").validate(config);
		new AttributeValidator("response_type", "code", "CODE,TOKEN")
				.validate(config);
		new AttributeValidator("access_type", "online", "ONLINE,OFFLINE")
				.validate(config);
		new AttributeValidator("prompt", "SELECT_ACCOUNT",
				"NONE,CONSENT,SELECT_ACCOUNT").validate(config);
	}

	static class AttributeValidator
	{
		private String attributeName;

		private String defaultValue;

		private String allowedValues;

		public AttributeValidator(String attributeName)
		{
			this.attributeName = attributeName;
		}

		public AttributeValidator(String attributeName, String defaultValue,
				String allowedValues)
		{
			this.attributeName = attributeName;
			this.defaultValue = defaultValue;
			this.allowedValues = allowedValues;
		}

		public void validate(Parameters config) throws ODataException
		{
			String value = config.get(attributeName);
			// An empty value passes when a default exists. The default is not written into the
			// config.
			if (StringUtils.isEmpty(value))
			{
				if (StringUtils.isEmpty(defaultValue))
				{
					throw ExceptionFactory.create(ErrorFactory2
							.messageBuilder(
									"The attribute {0} is required by GetOAuthAuthorizationURL.",
									attributeName)
							.withCategory(ErrorCategory.OAUTH).build());
				}
				else
				{
					return;
				}
			}

			if (StringUtils.isEmpty(allowedValues))
			{
				return;
			}

			boolean foundMatch = false;
			// The allowed values are a comma list and matched without case. For example, "offline"
			// passes for access_type.
			String[] values = StringUtils.split(allowedValues, true, ",");
			for (String v : values)
			{
				if (StringUtils.equalsIgnoreCase(value, v))
				{
					foundMatch = true;
					break;
				}
			}
			if (!foundMatch)
			{
				throw ExceptionFactory.create(ErrorFactory2
						.messageBuilder(
								"The operation GetOAuthAuthorizationURL expects one of the following as a value for the attribute '{0}'. The eligible values are: {1}",
								attributeName, allowedValues)
						.withCategory(ErrorCategory.OAUTH).build());
			}
		}
	}

}
