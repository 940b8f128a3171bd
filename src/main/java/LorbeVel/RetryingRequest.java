package LorbeVel;

/**
 * Runs a script request and runs it again when it fails with an error that may be retried (a
 * throttled or unavailable service, a retry rule that matched), waiting between the attempts.
 * The wait starts at the connection's RetryWaitTime (2000 ms by default) and doubles after each
 * attempt unless the error names its own delay; RetryCount (3 by default) retries follow the
 * first attempt.
 */
class RetryingRequest {

	private final Connection2 connection;
	private final RequestStatement request;

	RetryingRequest(Connection2 connection, RequestStatement request) {
		this.connection = connection;
		this.request = request;
	}

	/** The wait before the first retry, in milliseconds. */
	static int computeInitialWait(Connection2 connection) {
		return Math.max(0, connection.getInt("RetryWaitTime", 2000));
	}

	/** The number of attempts in all: the first one and its retries. */
	static int computeMaxRetries(Connection2 connection) {
		return Math.max(0, connection.getInt("RetryCount", 3)) + 1;
	}

	/**
	 * Runs the request until it succeeds or the attempts run out.
	 *
	 * @param throwOnFailure when true the error of the first failed attempt is thrown once no
	 *                       attempt succeeded; when false the failure is only logged
	 */
	void executeAndThrow(boolean throwOnFailure) throws Exception {
		int attempts = 0;
		int maxAttempts = computeMaxRetries(connection);
		int delay = computeInitialWait(connection);
		ODataException firstError = null;
		while (true) {
			try {
				request.execute();
				return;
			} catch (Exception error) {
				ODataException fatal = ErrorFactory2.toFatalError(error);
				if (fatal != null)
					throw fatal;
				ODataException retryable = ErrorFactory2.toRetryableError(error);
				if (retryable == null)
					throw error;
				if (firstError == null)
					firstError = retryable;
				attempts++;
				if (attempts >= maxAttempts) {
					if (throwOnFailure)
						throw ErrorFactory2.toFinalError(firstError);
					connection.getLogger().log(1, LogCategory.REQUEST, StringUtils.errorMessage(firstError));
					return;
				}
				int errorDelay = ErrorFactory2.getRetryDelay(retryable);
				if (errorDelay > 0)
					delay = errorDelay;
				connection.getLogger().log(2, LogCategory.REQUEST, LogFormatter.format(
						"Retrying the request attempt number [{0}] after finding error: {1}", attempts, StringUtils.errorMessage(retryable)));
				Thread.sleep(delay);
				if (errorDelay <= 0)
					delay *= 2;
			}
		}
	}
}
