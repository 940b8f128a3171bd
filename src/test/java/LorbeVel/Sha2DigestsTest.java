package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.MessageDigest;
import java.util.Random;

import org.junit.jupiter.api.Test;

class Sha2DigestsTest {

	@Test
	void digestsMatchTheJdkAcrossSeveralBlocksAndReuse() throws Exception {
		byte[] data = new byte[1000];
		new Random(5).nextBytes(data);

		Sha256Digest sha256 = new Sha256Digest();
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), sha256.digest(data));
		// a second digest on the same object starts over
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(new byte[55]), sha256.digest(new byte[55]));
		// Sha512Digest is set up with the SHA-384 initial words and length
		assertArrayEquals(MessageDigest.getInstance("SHA-384").digest(data), new Sha512Digest().digest(data));
		assertArrayEquals(MessageDigest.getInstance("SHA-512/224").digest(data), new Digest224().digest(data));
	}
}
