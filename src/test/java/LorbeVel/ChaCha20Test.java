package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
}
