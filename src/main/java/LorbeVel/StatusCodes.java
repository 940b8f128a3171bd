package LorbeVel;

/**
 * Maps an HTTP status to the error category an error of that status belongs to.
 */
class StatusCodes {

	/**
	 * 401 and 403 are authorization failures (OAuth); any other status is an HTTP error, unless a
	 * detailed error code is given, whose high word then names the category.
	 */
	static ErrorCategory categoryOf(int statusCode, int errorCode) {
		if (errorCode != 0) {
			ErrorCategory category = ErrorCategory.of(errorCode);
			if (category != null)
				return category;
		}
		if (statusCode == 401 || statusCode == 403)
			return ErrorCategory.OAUTH;
		return ErrorCategory.HTTP;
	}
}
