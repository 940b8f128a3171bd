package LorbeVel;

import java.util.Enumeration;

/**
 * An operation run in an OAuth session (added to it with addItemTo) that sets the scope the
 * session's OAuth requests ask for: applyScope adjusts the OAuth parameters, which are then written
 * back to the session.
 */
public abstract class ScopeHandler implements Authenticator
{
	/** Adjusts the OAuth parameters of the builder for the session. */
	public abstract void applyScope(ConfigSession session, OAuthBuilder builder) throws ODataException;

	/** The scope this handler stands for; null when applyScope sets it. */
	public abstract String getScope();

	@Override
	public String getAuthUrl()
	{
		return "<rsb:info desc='Sets the OAuth scope of the requests of the session.'></rsb:info>";
	}

	@Override
	public void configure(ConfigSession session) throws ODataException
	{
		OAuthBuilder builder = OAuthBuilder.fromSession(session);
		if (getScope() != null)
			builder.getParams().put("scope", getScope());
		applyScope(session, builder);
		for (Enumeration e = builder.getParams().keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			session.setProperty(name, String.valueOf(builder.getParams().get(name)));
		}
	}
}
