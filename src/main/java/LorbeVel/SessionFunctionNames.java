package LorbeVel;

/**
 * Defines the names of the functions recognized as session functions.
 * <p>A session function is a function that returns information about the context of query execution 
 * instead of data stored in the data source.</p>
 */
class SessionFunctionNames {
	
	/**
	 * Name of the CONNECTION_ID function.
	 */
	public static String connectionIdName = "CONNECTION_ID";

	/**
	 * Name of the CURRENT_USER function.
	 */
	public static String currentUserName = "CURRENT_USER";

	/**
	 * Name of the DATABASE function.
	 */
	public static String databaseName = "DATABASE";

	/**
	 * Name of the VERSION function.
	 */
	public static String versionName = "VERSION";
	
	/**
	 * Name of the SCOPE_IDENTITY function.
	 */
	public static String scopeIdentityName = "SCOPE_IDENTITY";

	/**
	 * Name of the LAST_INSERT_ID function.
	 */
	public static String lastInsertIdName = "LAST_INSERT_ID";

	/**
	 * Name of the USER function.
	 */
	public static String userName = "USER";
	
	/**
	 * Find the name of a session function in a passed query.
	 * <p>Looks for a function which name represents a session function
	 * in the list of columns of a passed SELECT query.
	 * If no column uses any of the known session functions, the method returns <b>NULL</b>.</p>
	 * @param query Query to be scanned for a session function.
	 * @return Name of the session function used in the passed query.
	 */
	public static String findSessionFunctionName(AbstractDatabaseCatalog query) {
		// Only SELECT nodes are scanned, and the first matching function column wins.
		if (query instanceof SelectNode) {
			for (Column column: query.createItems()) {
				// The name is returned as written, so its case may differ from these constants.
				if (column instanceof FunctionExpression && isSessionFunction(column.getName())) {
					return column.getName(); 
				}
			}
		}
		return null;
	}
	
	/**
	 * Verifies if a function is a session function.
	 * @param functionName Name of the function to be verified.
	 * @return <b>True</b> if the function represents a session function and <b>False</b>
	 * otherwise. 
	 */
	public static boolean isSessionFunction(String functionName) {
		// Matching ignores case, and null never matches. These fields are public and not final, so
		// reassigning one changes what matches.
		String sfName = functionName == null ? "" : functionName.toUpperCase();
		return sfName.equals(connectionIdName) 
			|| sfName.equals(currentUserName)
			|| sfName.equals(databaseName)
			|| sfName.equals(versionName)
			|| sfName.equals(scopeIdentityName)
			|| sfName.equals(lastInsertIdName)
			|| sfName.equals(userName);
		
	}
}
