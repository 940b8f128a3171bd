package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class CacheEntry2Test {

	@Test
	void valueDigestIsTheSha1OfTheValueInHex() throws Exception {
		byte[] value = "{\"rows\":[1,2,3]}".getBytes(StandardCharsets.UTF_8);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(value)) {
			hex.append(String.format("%02x", b));
		}

		assertEquals(hex.toString(), new CacheEntry2(value, new byte[0]).getValueDigest().toLowerCase());
	}

	@Test
	void validityFollowsMaxAgeInSecondsOnlyWhenAVaryValueIsSet() {
		byte[] value = { 1, 2 };
		byte[] vary = { 9 };
		CacheEntry2 entry = new CacheEntry2(value, new byte[0]);
		assertTrue(entry.isValid());

		entry.reset(value, new byte[0], vary, 0, "e1");
		assertFalse(entry.isValid());
		entry.reset(value, new byte[0], vary, 60, "e1");
		assertTrue(entry.isValid());

		entry.reset(new byte[0], new byte[0], new byte[0], 60, "e1");
		assertFalse(entry.isValid());
	}
}
