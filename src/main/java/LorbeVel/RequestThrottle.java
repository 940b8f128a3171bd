package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Counts requests per key in 3-minute windows with a count-min sketch, and a key becomes blocked
 * once its estimate reaches 5.
 */
public class RequestThrottle {

	private CountMinSketch keyManager;

	private Hashtable<String, BlockEntry> blockedKeys = new Hashtable<String, BlockEntry>();

	private final Object lock = new Object();

	private long windowStart;

	private long nextCleanup;

	public RequestThrottle() {
		resetWindow();
		nextCleanup = System.currentTimeMillis() + (1 * 1000 * 60);
	}

	public boolean isBlocked(String key) {
		synchronized (lock) {
			if (isWindowExpired())
				resetWindow();
			if (isCleanupDue())
				purgeExpired();
			// The key is counted before the estimate is checked, so the fifth request in a window
			// is the first one that returns true.
			keyManager.add(key);
			BlockEntry ent = blockedKeys.get(key);
			if (keyManager.estimate(key) >= 5 || (ent != null && !ent.isExpired())) {
				// Blocking a key records a 10-minute entry, and every further hit re-puts it so
				// the expiry moves forward.
				blockedKeys.put(key, new BlockEntry(key, 10 * 1000 * 60));
				return true;
			} else {
				return false;
			}
		}
	}

	private boolean isCleanupDue() {
		return nextCleanup < System.currentTimeMillis();
	}

	private boolean isWindowExpired() {
		return windowStart + (3 * 1000 * 60) < System.currentTimeMillis();
	}

	/**
	 * Expired keys are collected first and removed afterwards, so the table is never changed while
	 * its keys are being enumerated.
	 */
	private void purgeExpired() {
		Vector<String> toRemove = new Vector<>();
		Enumeration<String> e = blockedKeys.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			BlockEntry ent = blockedKeys.get(key);
			if (ent.isExpired())
				toRemove.add(key);
		}

		for (String key : toRemove)
			blockedKeys.remove(key);
	}

	private void resetWindow() {
		// Replacing the sketch drops every count, so each window starts from zero.
		keyManager = new CountMinSketch(Math.pow(10D, -7D), 0.00050000000000000001D);
		windowStart = System.currentTimeMillis();
	}

	static class BlockEntry {

		public String key;
		public long expiresAt;

		public BlockEntry(String key, long duration) {
			this.key = key;
			expiresAt = System.currentTimeMillis() + duration;
		}

		public boolean isExpired() {
			return expiresAt < System.currentTimeMillis();
		}
	}
}
