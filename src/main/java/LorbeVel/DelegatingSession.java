package LorbeVel;

/**
 * Handle all delegation calls to another LogHandle.
 */
public class DelegatingSession extends AbstractLogger {

	/** The protected LogHandle. */
	protected LogHandle delegate;

	/**
	 * Create a delegating session for a LogHandle. If the LogHandle is
	 * <code>null</code> then delegate requests will be ignored.
	 *
	 * @param handle The LogHandle to delegate to.
	 * @param delegateSessionName The name of the delegating session.
	 */
	public DelegatingSession(LogHandle handle, String delegateSessionName) {

		super(delegateSessionName);

		// With no handle, the level stays at the inherited default and every delegating call does
		// nothing.
		if (handle != null) {
			delegate = handle;
			level = handle.getLevel();
		}
	}


	/**
	 * Write a raw message directly to the protected LogHandle.
	 * 
	 * @param message The message to write to the delegate LogHandle.
	 */
	public void writeRaw(String message) {

		if (delegate != null)
			delegate.writeText(message);
	}

	public void logMessage(String message) {

		if (delegate != null)
			delegate.log(-1, message);
	}

	@Override
	public void applyFilterSpec(String spec) {

		super.applyFilterSpec(spec);

		if (delegate != null)
			delegate.setTag(spec);
	}


	/**
	 * The method that writes messages to the delegate LogHandle.
	 * 
	 * @param level The level of the message.
	 * @param message The message to log.
	 */
	@Override
	protected void writeMessage(int level, String message) {

		// There is no null check here; this relies on callers honouring isReady().
		delegate.log(level, message);
	}


	/**
	 * Indicates if this LogHandle is ready to receive messages, which is the
	 * case when a delegate LogHandle is set.
	 * 
	 * @return <code>true</code> if this LogHandle is ready otherwise
	 *         <code>false</code>.
	 */
	@Override
	protected boolean isReady() {

		return (delegate != null);
	}


	/**
	 * Prepare the category. A category without a source gets the default one.
	 * 
	 * @return The prepared category.
	 */
	@Override
	protected LogCategory withCategory(LogCategory category) {
        LogCategory result = super.withCategory(category);
		if (result.getSource() == null) {
			result = result.withSource(StringUtils.defaultCategoryName());
		}
		return result;
	}

	/**
	 * Close the delegate LogHandle and release any resources.
	 */
	public void dispose() {

		if (delegate != null) {
			// The delegate is closed by its name, and the reference is then dropped so later calls
			// do nothing.
			LogHandle.close(delegate.getName());
			delegate = null;
		}

		if (enabledNames != null)
			enabledNames.clear();

		enabledNames = null;
		// The level is reset to 0 along with the enabled names.
		level = 0;
	}
}
