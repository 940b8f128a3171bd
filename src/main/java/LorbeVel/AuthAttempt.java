package LorbeVel;

/**
 * Stand-in: the sign-in of the web request a script answers when it is served by a web server.
 * That server is not part of the driver, so nothing here signs anyone in; see AuthContext.
 */
interface AuthAttempt {

	/** The response of the web request. */
	interface Response {
		int getStatus();

		void setStatus(int status, String message);

		void commit();
	}

	/** The web request. */
	interface Request {
		String getPath();
	}

	String getUserName();

	boolean isAuthenticated();

	Request getRequest();

	Response getResponse();
}
