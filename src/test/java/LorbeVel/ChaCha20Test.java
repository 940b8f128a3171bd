package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.jupiter.api.Test;

class ChaCha20Test {

	@Test
	void keystreamMatchesTheJdkAndCarriesAcrossCalls() throws Exception {
		Random random = new Random(7);
		byte[] key = new byte[32];
		byte[] nonce = new byte[12];
		byte[] plain = new byte[150];
		random.nextBytes(key);
		random.nextBytes(nonce);
		random.nextBytes(plain);

		Cipher jdk = Cipher.getInstance("ChaCha20");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(nonce, 1));
		byte[] expected = jdk.doFinal(plain);

		ChaCha20 cipher = new ChaCha20();
		cipher.init(key, nonce, 1, 0);
		// split so that one call ends inside a block and the next crosses a block boundary
		byte[] first = Arrays.copyOfRange(plain, 0, 10);
		byte[] second = Arrays.copyOfRange(plain, 10, 150);
		cipher.update(first);
		cipher.process(second);
		byte[] actual = new byte[150];
		System.arraycopy(first, 0, actual, 0, 10);
		System.arraycopy(second, 0, actual, 10, 140);
		assertArrayEquals(expected, actual);
	}

	@Test
	void aNewKeyAndNonceStartAFreshKeystreamAfterAPartBlock() throws Exception {
		Random random = new Random(11);
		byte[] key = new byte[32];
		byte[] nonce = new byte[12];
		byte[] plain = new byte[80];
		random.nextBytes(key);
		random.nextBytes(nonce);
		random.nextBytes(plain);

		Cipher jdk = Cipher.getInstance("ChaCha20");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(nonce, 1));
		byte[] expected = jdk.doFinal(plain);

		ChaCha20 cipher = new ChaCha20();
		byte[] otherKey = new byte[32];
		random.nextBytes(otherKey);
		cipher.init(otherKey, new byte[12], 1, 0);
		// 10 bytes leave the keystream inside its first block
		cipher.process(new byte[10]);
		cipher.init(key, nonce, 1, 0);
		byte[] actual = plain.clone();
		cipher.process(actual);
		assertArrayEquals(expected, actual);
	}

	@Test
	void anEightByteNonceCountsLikeTheOriginalChaCha() throws Exception {
		Random random = new Random(13);
		byte[] key = new byte[32];
		byte[] nonce = new byte[8];
		random.nextBytes(key);
		random.nextBytes(nonce);
		// the 64-bit counter: 1 sits in its low word; 0xFFFFFFFF carries into the high word after one block
		for (long count : new long[] {1, 0xFFFFFFFFL}) {
			ChaChaEngine reference = new ChaChaEngine();
			reference.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
			reference.seekTo(count * 64);
			byte[] expected = new byte[128];
			reference.processBytes(new byte[128], 0, 128, expected, 0);

			ChaCha20 cipher = new ChaCha20();
			cipher.init(key, nonce, count, 0);
			byte[] actual = new byte[128];
			cipher.process(actual);
			assertArrayEquals(expected, actual, "counter " + count);
		}
	}
}
