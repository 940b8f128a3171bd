package LorbeVel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A named lock shared by every holder of the same name in this process, e.g. the one that keeps
 * two connections from generating schema files at once, or from updating one call counter file
 * together. The lock is re-entrant: a thread may take it again while it holds it.
 */
public class Option {

	private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

	private final int scope;
	private final String name;
	private final ReentrantLock target;

	/**
	 * @param scope 1 for a lock shared across the process
	 * @param name  the lock's name; options with one name share one lock
	 */
	public Option(int scope, String name) {
		this.scope = scope;
		this.name = name;
		this.target = LOCKS.computeIfAbsent(scope + ":" + name, k -> new ReentrantLock());
	}

	/** The name of the lock. */
	public String getValue() {
		return name;
	}

	/** The shared lock this option takes. */
	public ReentrantLock getTarget() {
		return target;
	}

	public void lock() {
		target.lock();
	}

	public void unlock() {
		if (target.isHeldByCurrentThread())
			target.unlock();
	}

	/** Takes the lock for a batch of work; endBatch gives it back. */
	public void beginBatch() {
		lock();
	}

	public void endBatch() {
		unlock();
	}
}
