package LorbeVel;

public class AdminScopeHandler extends ScopeHandler
{
	@Override
	public void applyScope(ConfigSession session, OAuthBuilder builder) throws ODataException
	{
		String mode = session.getProperty("ImpersonateUserMode");
		// ADMIN impersonation requests the "gcm" scope; in every other mode the parameters are
		// left as they are.
		if (StringUtils.equalsValue(mode, "ADMIN"))
			builder.getParams().put("scope", "gcm");
	}

	@Override
	public String getScope()
	{
		// Returns null because the scope is set in applyScope instead.
		return null;
	}
}
