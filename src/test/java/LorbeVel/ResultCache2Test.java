package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ResultCache2Test {

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void entriesAreFoundByValueAndStaleOnesAreDropped() {
		ResultCache2 cache = new ResultCache2();
		CacheEntry2 fresh = new CacheEntry2(bytes("rows-1"), new byte[0]);
		CacheEntry2 stale = new CacheEntry2(bytes("rows-2"), new byte[0]);
		stale.reset(bytes("rows-2"), new byte[0], new byte[] { 1 }, 0, "etag");
		cache.put(fresh);
		cache.put(stale);

		assertSame(fresh, cache.get(bytes("rows-1")));
		assertNull(cache.get(bytes("rows-2")));
		assertNull(cache.get(bytes("rows-2")));
	}

	@Test
	void goingOverTwoHundredEntriesEvictsTheOldest() throws InterruptedException {
		ResultCache2 cache = new ResultCache2();
		cache.put(new CacheEntry2(bytes("oldest"), new byte[0]));
		Thread.sleep(5);
		for (int i = 0; i < 200; i++) {
			cache.put(new CacheEntry2(bytes("page-" + i), new byte[0]));
		}

		assertNull(cache.get(bytes("oldest")));
		assertSame(CacheEntry2.class, cache.get(bytes("page-199")).getClass());
	}
}
