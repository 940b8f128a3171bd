package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class Pbkdf2KeyDeriverTest {

	@Test
	void derivesTheJdkKeyOverSeveralMacBlocks() throws Exception {
		byte[] salt = "NaCl-salt".getBytes(StandardCharsets.US_ASCII);
		Pbkdf2KeyDeriver deriver = new Pbkdf2KeyDeriver();
		deriver.setAlgorithm("HMACSHA256");
		deriver.setPassword("pass word".getBytes(StandardCharsets.US_ASCII));
		deriver.setSalt(salt);
		deriver.setIterations(1000);
		// 48 bytes need two 32-byte blocks, the second one cut short
		deriver.setKeyLength(384);

		byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec("pass word".toCharArray(), salt, 1000, 384)).getEncoded();
		assertArrayEquals(expected, deriver.deriveKey());
	}
}
