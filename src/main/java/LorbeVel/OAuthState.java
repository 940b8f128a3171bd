package LorbeVel;

/** Internal states of the authorization flow.
 */
public enum OAuthState {
	// initial state
	AUTHORIZATION_GRANT,
	// the access token has been received
	ACCESS_TOKEN_RECEIVED
}
