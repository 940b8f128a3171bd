package LorbeVel;

/**
 * Who may run a script: the signed-in users and roles allowed (comma-separated, "*" for anyone
 * signed in) for the script's path. Rules of kind 0 are access conditions of their script.
 */
class AccessRule {
	int kind = 0;
	/** Whether a caller who is not signed in is asked to sign in. */
	boolean forceAuth = true;

	private final String users;
	private final String roles;
	private String path;
	private String authMessage = null;
	private String forbiddenMessage = null;

	AccessRule(String users, String roles, String path) {
		this.users = users;
		this.roles = roles;
		this.path = path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAuthMessage() {
		return authMessage;
	}

	public String getForbiddenMessage() {
		return forbiddenMessage;
	}

	private static boolean listed(String list, String name) {
		if (TextUtil.isNullOrEmpty(list))
			return false;
		for (String entry : list.split(",")) {
			entry = entry.trim();
			if (entry.equals("*") || (name != null && entry.equalsIgnoreCase(name)))
				return true;
		}
		return false;
	}

	/** Whether the user signed in for the current request may run the script. */
	public boolean matches(CallContext2 context) {
		AuthAttempt attempt = AuthContext.current();
		if (attempt == null || !attempt.isAuthenticated())
			return false;
		if (listed(users, attempt.getUserName()))
			return true;
		// The sign-in carries no roles, so only a role list open to anyone admits the user.
		return listed(roles, null);
	}
}
