package LorbeVel;

import java.io.InputStream;

/**
 * Wraps a call with retries: fatal errors are rethrown at once, retryable ones are retried with a
 * growing delay, and the first error seen is what is reported once retries run out.
 */
public class RetryingInvoker extends InvokerBase {

	private final DataSession settings;
	private final Connection2 logger;
	private final HttpResponseHandler2 connection;
	private int attempts;
	private int retryDelayMs;
	private int maxAttempts;
	private ODataException firstError = null;
	private final boolean skipDelay;

	public RetryingInvoker(final RequestHandler2 provider, DataSession settings, final HttpResponseHandler2 connection) throws ODataException {
		super(provider);
		this.settings = settings;
		this.logger = settings.getConnection();
		this.connection = connection;
		this.skipDelay = ConfigLoader.isRetryDelayDisabled(settings.getSettings());
	}

	private void resetRetryState() {
		attempts = 0;
		if (logger != null) {
			// Without a logger the defaults are a 2000 ms first delay and 4 attempts in all.
			retryDelayMs = RetryingRequest.computeInitialWait(logger);
			maxAttempts = RetryingRequest.computeMaxRetries(logger);
		} else {
			retryDelayMs = 2000;
			maxAttempts = 4;
		}
	}

	@Override
	public Object invoke(final Object ref, final Object[] args) throws Throwable {
		resetRetryState();
		while (true) {
			// Taken before the call so a later read can tell whether the failed attempt wrote more
			// data.
			final long written = this.connection.flushPending();
			try {
				final Object result = super.invoke(ref, args);
				this.firstError = null;
				return result;
			} catch (Exception error) {
				ODataException rootError = ErrorFactory2.toFatalError(error);
				if (rootError != null) throw rootError;
				rootError = ErrorFactory2.toRetryableError(error);
				if (rootError == null) throw ErrorMapper.toRuntime(error);
				// Only the first error of the series is kept, so the final error names the
				// original cause and not the last retry.
				if (this.firstError == null) this.firstError = rootError;
				this.checkRetryAllowed(rootError);
				if (this.connection.closed) throw rootError;
				// A stream argument cannot be replayed, so a call that takes one is never retried.
				if (args != null) for (Object arg : args) {
					if ((arg instanceof InputStream)) throw rootError;
				}
				// If the attempt wrote more data, the call restarts through recursion, which also
				// resets the attempt count and the delay.
				if (this.connection.flushPending() > written) {
					this.connection.reset();
					return this.invoke(ref, args);
				}
				this.attempts++;
				if (!this.isRetryExhausted()) {
					int newDelay = ErrorFactory2.getRetryDelay(rootError);
					// A positive delay taken from the error replaces the current delay. A negative
					// one makes the delay double after each wait, for example 2000, 4000, 8000 ms.
					if (newDelay > 0) this.retryDelayMs = newDelay;
					try {
						if (!this.skipDelay) Thread.sleep(this.retryDelayMs);
					} catch (InterruptedException ex) {
						ErrorLogger.log(ex);
					}
					if (newDelay < 0) this.retryDelayMs *= 2;
					if (this.logger != null) {
						String msg = LogFormatter.format("Retrying the request attempt number [{0}] after finding error: {1}", this.attempts, StringUtils.errorMessage(rootError));
						this.logger.log(2, LogCategory.REQUEST, msg);
					}
					this.connection.reset();
					if (!this.isRetryExhausted()) continue;
				}
				throw ErrorFactory2.toFinalError(this.firstError);
			}
		}
	}

	private boolean isRetryExhausted() {
		return this.attempts >= this.maxAttempts;
	}

	/**
	 * Once data has been written, a retry is only allowed when the storage supports resumable reads. With a body stream the
	 * error itself is thrown, and while capturing the final-error form is thrown.
	 */
	private void checkRetryAllowed(final ODataException rootError) throws ODataException {
		final boolean jwtMode = this.settings.getAuthMode().supportsResumableRead();
		final boolean hasWritten = this.connection.flushPending() != 0L;
		final boolean hasBodyStream = this.connection.getBodyStream() != null;
		if (hasBodyStream) {
			if (!jwtMode && hasWritten) throw rootError;
		} else if (this.connection.isCapturing() && !jwtMode && hasWritten) throw ErrorFactory2.toFinalError(rootError);
	}
}
