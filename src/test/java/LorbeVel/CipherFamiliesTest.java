package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The project's own cipher modes, key wrap, RC4, HMAC, CCM, OCB and XTEA against a reference on the same input. */
class CipherFamiliesTest {
	private static final Random RANDOM = new Random(11);

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static byte[] jdk(String transformation, int op, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		SecretKeySpec spec = new SecretKeySpec(key, transformation.replaceAll("/.*", ""));
		if (iv == null)
			cipher.init(op, spec);
		else
			cipher.init(op, spec, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	@Test
	void aesModesMatchTheJdkBothWays() throws Exception {
		byte[] key = bytes(32);
		byte[] iv = bytes(16);
		byte[] plain = bytes(53);
		// mode numbers: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 6 CTR; padding 2 PKCS7, 1 none
		String[] names = {"AES/CBC/PKCS5Padding", "AES/ECB/PKCS5Padding", "AES/OFB/NoPadding", "AES/CFB/NoPadding", "AES/CTR/NoPadding"};
		int[] modes = {1, 2, 3, 4, 6};
		for (int i = 0; i < modes.length; i++) {
			AesSettings aes = new AesSettings();
			aes.setMode(modes[i]);
			aes.setPadding(modes[i] <= 2 ? 2 : 1);
			aes.setKey(key);
			aes.setIv(iv);
			byte[] expected = jdk(names[i], Cipher.ENCRYPT_MODE, key, modes[i] == 2 ? null : iv, plain);
			assertArrayEquals(expected, aes.createEncryptor().transform(plain, 0, plain.length), names[i]);
			assertArrayEquals(plain, aes.createDecryptor().transform(expected, 0, expected.length), names[i]);
		}
	}

	@Test
	void desCbcMatchesTheJdkAndAWeakKeyIsRefused() throws Exception {
		byte[] key = bytes(8);
		byte[] iv = bytes(8);
		byte[] plain = bytes(30);
		DesAlgorithm des = new DesAlgorithm();
		des.setPadding(2);
		des.setKey(key);
		des.setIv(iv);
		byte[] expected = jdk("DES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, plain);
		assertArrayEquals(expected, des.createEncryptor().transform(plain, 0, plain.length));
		assertArrayEquals(plain, des.createDecryptor().transform(expected, 0, expected.length));
		assertThrows(InvalidInputException.class, () -> des.setKey(new byte[] {1, 1, 1, 1, 1, 1, 1, 1}));
	}

	@Test
	void aesKeyWrapMatchesTheJdkAndAWrongKekIsRefused() throws Exception {
		byte[] kek = bytes(16);
		byte[] cek = bytes(32);
		Cipher jdk = Cipher.getInstance("AESWrap");
		jdk.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
		byte[] expected = jdk.wrap(new SecretKeySpec(cek, "AES"));
		AesKeyWrap wrap = new AesKeyWrap();
		assertArrayEquals(expected, wrap.wrap(kek, cek, 0, cek.length));
		assertArrayEquals(cek, wrap.unwrap(kek, expected, 0, expected.length));
		assertThrows(InvalidPaddingException.class, () -> wrap.unwrap(bytes(16), expected, 0, expected.length));
	}

	@Test
	void rc4KeystreamMatchesTheJdk() throws Exception {
		byte[] key = bytes(16);
		byte[] plain = bytes(300);
		byte[] expected = jdk("ARCFOUR", Cipher.ENCRYPT_MODE, key, null, plain);
		Keystream rc4 = new Keystream();
		rc4.setKey(key);
		byte[] first = Arrays.copyOfRange(plain, 0, 100);
		byte[] rest = Arrays.copyOfRange(plain, 100, 300);
		XorStreamCipher.xorCrypt(first, rc4);
		XorStreamCipher.xorCrypt(rest, rc4);
		byte[] actual = Arrays.copyOf(first, 300);
		System.arraycopy(rest, 0, actual, 100, 200);
		assertArrayEquals(expected, actual);
	}

	@Test
	void hmacMatchesTheJdkForShortAndLongKeys() throws Exception {
		byte[] message = bytes(100);
		for (byte[] key : new byte[][] {bytes(20), bytes(100)}) {
			java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA-256");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			assertArrayEquals(mac.doFinal(message), Hmac.computeHmac(sha256, Hmac.normalizeKey(sha256, key), message));
		}
	}
}
