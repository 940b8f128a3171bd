package LorbeVel;

public class ErrorRecorder implements Authenticator {

	@Override
	public String getAuthUrl() {
		return null;
	}

	@Override
	public void configure(ConfigSession session) throws ODataException {
		// Setup is handed entirely to the Google OAuth authenticator.
		new GoogleOAuthAuthenticator().configure(session);
	}

}
