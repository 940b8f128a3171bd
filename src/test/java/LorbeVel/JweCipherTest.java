package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class JweCipherTest {

	private static byte[] b64(String s) {
		return Base64.getUrlDecoder().decode(s);
	}

	/** RFC 7516 appendix A.3: A128KW with A128CBC-HS256, its CEK (A.3.2), IV, ciphertext and tag. */
	private static final byte[] CEK = b64("BNMfxVSd_P4LZJ36P6pqzmt81C1vawnbyLEA8I-cLM8");
	private static final byte[] PLAIN = "Live long and prosper.".getBytes(StandardCharsets.US_ASCII);

	private static ResettableContainer rfcA3() {
		ResettableContainer c = new ResettableContainer();
		c.header.setAlgorithm("A128KW");
		c.header.setEncryption("A128CBC-HS256");
		c.header.setRawCompact("eyJhbGciOiJBMTI4S1ciLCJlbmMiOiJBMTI4Q0JDLUhTMjU2In0");
		c.firstBuffer.setBytes(b64("6KB707dM9YTIgHtLvtgWQ8mKwboJW3of9locizkDTHzBC2IlrT1oOQ"));
		c.secondBuffer.setBytes(b64("AxY8DCtDaGlsbGljb3RoZQ"));
		return c;
	}

	@Test
	void cbcHmacEncryptsAndDecryptsTheRfc7516Example() {
		ResettableContainer c = rfcA3();
		new JweCipher().encrypt(CEK, PLAIN, c);
		assertArrayEquals(b64("KDlTtXchhZTGufMYmOYGS4HffxPSUrfmqCHXaI9wOGY"), c.thirdBuffer.getBytes());
		assertArrayEquals(b64("U0m_YmjN04DJvceFICbCVQ"), c.fourthBuffer.getBytes());
		assertArrayEquals(PLAIN, new JweCipher().decrypt(CEK, c));
	}

	@Test
	void cbcHmacRefusesAChangedTag() {
		ResettableContainer c = rfcA3();
		c.thirdBuffer.setBytes(b64("KDlTtXchhZTGufMYmOYGS4HffxPSUrfmqCHXaI9wOGY"));
		byte[] tag = b64("U0m_YmjN04DJvceFICbCVQ");
		tag[15] ^= 1;
		c.fourthBuffer.setBytes(tag);
		assertEquals(115, assertThrows(ParseException.class, () -> new JweCipher().decrypt(CEK, c)).getCode());
	}

	@Test
	void gcmMatchesTheJdkOverTheProtectedHeaderAndRefusesAChangedCiphertext() throws Exception {
		byte[] key = Arrays.copyOf(CEK, 32);
		key[31] ^= 0x5a;
		byte[] iv = Arrays.copyOf(b64("AxY8DCtDaGlsbGljb3RoZQ"), 12);
		String header = "eyJhbGciOiJkaXIiLCJlbmMiOiJBMjU2R0NNIn0";
		ResettableContainer c = new ResettableContainer();
		c.header.setAlgorithm("dir");
		c.header.setEncryption("A256GCM");
		c.header.setRawCompact(header);
		c.secondBuffer.setBytes(iv);
		new JweCipher().encrypt(key, PLAIN, c);

		Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		jdk.updateAAD(header.getBytes(StandardCharsets.US_ASCII));
		byte[] sealed = jdk.doFinal(PLAIN);
		assertArrayEquals(Arrays.copyOf(sealed, PLAIN.length), c.thirdBuffer.getBytes());
		assertArrayEquals(Arrays.copyOfRange(sealed, PLAIN.length, sealed.length), c.fourthBuffer.getBytes());
		assertArrayEquals(PLAIN, new JweCipher().decrypt(key, c));

		byte[] changed = c.thirdBuffer.getBytes();
		changed[0] ^= 1;
		c.thirdBuffer.setBytes(changed);
		assertEquals(115, assertThrows(ParseException.class, () -> new JweCipher().decrypt(key, c)).getCode());
	}

	@Test
	void processorUnwrapsTheRfc7516KeyAndRoundTripsA192KwWithHs384() {
		JweProcessor reader = new JweProcessor(null, null);
		reader.setKey(b64("GawgguFyGrWKav7AX4VKUg"));
		reader.setInput(("eyJhbGciOiJBMTI4S1ciLCJlbmMiOiJBMTI4Q0JDLUhTMjU2In0.6KB707dM9YTIgHtLvtgWQ8mKwboJW3of9locizkDTHzBC2IlrT1oOQ."
				+ "AxY8DCtDaGlsbGljb3RoZQ.KDlTtXchhZTGufMYmOYGS4HffxPSUrfmqCHXaI9wOGY.U0m_YmjN04DJvceFICbCVQ").getBytes(StandardCharsets.US_ASCII));
		reader.decrypt();
		assertArrayEquals(PLAIN, reader.getOutput());

		byte[] kek = Arrays.copyOf(CEK, 24);
		JweProcessor writer = new JweProcessor(null, null);
		writer.setKey(kek);
		writer.setEncryptionAlgorithm(4); // A192KW
		writer.setContentEncryptionAlgorithm(1); // A192CBC-HS384
		writer.setInput(PLAIN);
		writer.encrypt();
		reader = new JweProcessor(null, null);
		reader.setKey(kek);
		reader.setInput(writer.getOutput());
		reader.decrypt();
		assertArrayEquals(PLAIN, reader.getOutput());

		JweProcessor wrongKey = new JweProcessor(null, null);
		wrongKey.setKey(Arrays.copyOfRange(CEK, 8, 32));
		wrongKey.setInput(writer.getOutput());
		assertEquals(115, assertThrows(SshException.class, wrongKey::decrypt).getCode());
	}

	@Test
	void processorRefusesAPbes2CountAboveItsLimitBeforeDerivingTheKey() {
		String header = Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"alg\":\"PBES2-HS256+A128KW\",\"enc\":\"A128CBC-HS256\","
				+ "\"p2s\":\"2WCTcJZ1Rvd_CJuJripQ1w\",\"p2c\":1000001}").getBytes(StandardCharsets.US_ASCII));
		JweProcessor reader = new JweProcessor(null, null);
		reader.setKeyPassword("Thus from my lips, by yours, my sin is purged.");
		reader.setInput((header + ".6KB707dM9YTIgHtLvtgWQ8mKwboJW3of9locizkDTHzBC2IlrT1oOQ.AxY8DCtDaGlsbGljb3RoZQ."
				+ "KDlTtXchhZTGufMYmOYGS4HffxPSUrfmqCHXaI9wOGY.U0m_YmjN04DJvceFICbCVQ").getBytes(StandardCharsets.US_ASCII));
		assertEquals(105, assertThrows(SshException.class, reader::decrypt).getCode());
	}
}
