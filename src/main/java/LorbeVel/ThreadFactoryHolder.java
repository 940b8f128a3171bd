package LorbeVel;

import java.util.concurrent.ThreadFactory;

/**
 * Sets the thread factory used by {@link ConfigurableProcessor}.
 */
public class ThreadFactoryHolder {

	/**
	 * Replaces a static field, which affects every ConfigurableProcessor that reads it after this
	 * call.
	 */
	public static void setThreadFactory(ThreadFactory threadFactory) {
		ConfigurableProcessor.threadFactory = threadFactory;
	}

}
