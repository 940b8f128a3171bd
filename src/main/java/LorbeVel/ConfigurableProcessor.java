package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadFactory;

/**
 * Base of the security and messaging components: settings given as "Name=Value" (or "Name" to
 * read one) through config, errors reported to onError, a lock for state changes, and the
 * process-wide switches and constants the components share.
 */
public class ConfigurableProcessor {
	/** Empty data, used where no bytes are set. */
	public static final byte[] EMPTY_BYTES = new byte[0];
	public static final byte[] EMPTY = EMPTY_BYTES;
	public static final byte[] EMPTY_DATA = EMPTY_BYTES;
	public static final byte[] DEFAULT_BYTES = EMPTY_BYTES;
	public static final byte[] bC = EMPTY_BYTES;
	public static final byte[] defaultBuffer = EMPTY_BYTES;
	/** Empty salt for HKDF, which then uses a block of zeros. */
	public static final byte[] hkdfSalt = EMPTY_BYTES;

	public static final byte[] CRLF = { 13, 10 };
	public static final String LINE_BREAK = "\r\n";
	/** Blank line between the headers and the body of a MIME part. */
	public static final String SECTION_BREAK = "\r\n\r\n";
	public static final byte[] bSeparatorArray = SECTION_BREAK.getBytes(StandardCharsets.US_ASCII);

	/** FIPS mode: only approved algorithms and key stores may be used. */
	public static boolean fipsMode;
	/** Whether single DES may be used. */
	public static boolean desAllowed = true;
	/** Whether MD5 digests are refused. */
	public static boolean md5Disabled;
	/** Whether the platform key store can be used. */
	public static boolean keyStoreEnabled = true;
	/** Whether legacy (40-bit) key sizes are accepted. */
	public static boolean LEGACY_SIZES = true;

	/** True while the owner of the component applies its default settings. */
	public boolean initializing;

	/** Makes the threads components start; null for plain daemon threads. */
	public static ThreadFactory threadFactory;

	/** Guards the state of the component. */
	protected final Object lock = new Object();

	/** The object this component was made for (a listener or caller), or null. */
	protected Object owner;

	public ConfigurableProcessor() {
	}

	public ConfigurableProcessor(Object owner) {
		this.owner = owner;
	}

	/**
	 * A thread for the task, from the thread factory when one is set.
	 */
	public static Thread newThread(Runnable task) {
		if (threadFactory != null)
			return threadFactory.newThread(task);
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	}

	public static Thread createThread(Runnable task) {
		return newThread(task);
	}

	/**
	 * Length of a text, 0 for null.
	 */
	protected static int lengthOf(String text) {
		return text == null ? 0 : text.length();
	}

	protected static int textLength(String text) {
		return lengthOf(text);
	}

	/**
	 * Applies or reads a setting: "Name=Value" sets it, "Name" returns its value.
	 */
	public String config(String setting) throws SshException {
		return configure(new ParameterToken(setting));
	}

	/**
	 * Handles one setting; components handle theirs and pass the others here.
	 */
	protected String configure(ParameterToken token) throws SshException {
		throw new SshException(103, "Unknown configuration setting: '" + token.getName() + "'.");
	}

	/**
	 * The object helpers of this component are attached to.
	 */
	protected Object getContext() {
		return this;
	}

	/**
	 * Wakes the threads waiting for the state of the component to change.
	 */
	protected void updateState() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Reports an error of a background action to onError.
	 */
	protected void reportError(Exception e) {
		String message = e.getMessage();
		onError(0, message == null ? e.toString() : message);
	}

	/**
	 * Called with each error reported; components pass it to their listener.
	 */
	public void onError(int code, String description) {
	}
}
