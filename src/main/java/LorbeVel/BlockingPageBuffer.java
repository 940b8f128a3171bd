package LorbeVel;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The pages a reader thread has read and the pager has not taken yet, at most a given number: the
 * reader waits while it is full, the pager takes the pages in order.
 */
class BlockingPageBuffer {
	private final BlockingQueue<ResultPage> pages;
	private volatile boolean closed;

	BlockingPageBuffer(int maxPages, Connection2 context) {
		this.pages = new ArrayBlockingQueue<ResultPage>(Math.max(1, maxPages));
	}

	/** Adds a page, waiting while the buffer is full; a closed buffer drops it. */
	void put(ResultPage page) throws InterruptedException {
		while (!this.closed && !this.pages.offer(page, 100, TimeUnit.MILLISECONDS)) {
		}
	}

	/** Whether a page is waiting to be taken. */
	boolean hasPage() {
		return !this.pages.isEmpty();
	}

	/**
	 * Takes the next page, waiting at most the given milliseconds when none is there (0: as long as
	 * it takes, less than 0: not at all); null when none came.
	 */
	ResultPage poll(int timeout) throws InterruptedException {
		if (timeout < 0)
			return this.pages.poll();
		if (timeout == 0)
			return this.closed ? this.pages.poll() : this.pages.take();
		return this.pages.poll(timeout, TimeUnit.MILLISECONDS);
	}

	/** Drops the pages held and lets a waiting reader go. */
	void close() {
		this.closed = true;
		this.pages.clear();
	}
}
