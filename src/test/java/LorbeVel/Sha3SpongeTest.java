package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.MessageDigest;
import java.util.Random;

import org.junit.jupiter.api.Test;

class Sha3SpongeTest {

	@Test
	void digestsMatchTheJdkAcrossSeveralBlocks() throws Exception {
		byte[] data = new byte[300];
		new Random(3).nextBytes(data);

		byte[] sha256 = new byte[32];
		Sha3Sponge.sha3256(sha256, data, 10, 290);
		byte[] sha512 = new byte[64];
		Sha3Sponge.sha3512(sha512, data, 0, 300);

		MessageDigest jdk256 = MessageDigest.getInstance("SHA3-256");
		jdk256.update(data, 10, 290);
		assertArrayEquals(jdk256.digest(), sha256);
		assertArrayEquals(MessageDigest.getInstance("SHA3-512").digest(data), sha512);
	}
}
