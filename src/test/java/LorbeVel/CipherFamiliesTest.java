package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.engines.ISAACEngine;
import org.bouncycastle.crypto.engines.XTEAEngine;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.OCBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Pack;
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
		// ciphertext stealing (5) is only decrypted
		byte[] stolen = jdk("AES/CTS/NoPadding", Cipher.ENCRYPT_MODE, key, iv, plain);
		AesSettings cts = new AesSettings();
		cts.setMode(5);
		cts.setKey(key);
		cts.setIv(iv);
		assertArrayEquals(plain, cts.createDecryptor().transform(stolen, 0, stolen.length));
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
		// "SHA384" is SHA-384, not SHA3
		assertArrayEquals(java.security.MessageDigest.getInstance("SHA-384").digest(message), CryptoFactory.createDigest("SHA384").digest(message));
	}

	/** Bouncy Castle's result for what the JDK lacks (CCM, OCB, XTEA, IDEA). */
	private static byte[] bc(AEADBlockCipher cipher, byte[] key, byte[] nonce, byte[] aad, byte[] plain) throws Exception {
		cipher.init(true, new AEADParameters(new KeyParameter(key), 128, nonce, aad));
		byte[] out = new byte[cipher.getOutputSize(plain.length)];
		int n = cipher.processBytes(plain, 0, plain.length, out, 0);
		cipher.doFinal(out, n);
		return out;
	}

	private static byte[] bc(BlockCipher engine, org.bouncycastle.crypto.CipherParameters key, byte[] plain) {
		engine.init(true, key);
		byte[] out = new byte[plain.length];
		for (int i = 0; i < plain.length; i += engine.getBlockSize())
			engine.processBlock(plain, i, out, i);
		return out;
	}

	@Test
	void ccmAndOcbMatchBouncyCastleAndAWrongTagIsRefused() throws Exception {
		byte[] key = bytes(16);
		byte[] nonce = bytes(12);
		byte[] aad = bytes(20);
		byte[] plain = bytes(45);

		byte[] expected = bc(new CCMBlockCipher(AESEngine.newInstance()), key, nonce, aad, plain);
		CcmParams ccm = new CcmParams();
		ccm.key = key;
		ccm.nonce = nonce;
		ccm.associatedData = aad;
		ccm.macLength = 16;
		ccm.mac = new byte[16];
		byte[] data = plain.clone();
		CcmBlockCipher.processCcm(ccm, data, 0, data.length, true);
		assertArrayEquals(expected, concat(data, ccm.mac));
		CcmBlockCipher.processCcm(ccm, data, 0, data.length, false);
		assertArrayEquals(plain, data);
		ccm.mac[0] ^= 1;
		byte[] sealed = Arrays.copyOf(expected, plain.length);
		assertThrows(InvalidInputException.class, () -> CcmBlockCipher.processCcm(ccm, sealed, 0, sealed.length, false));

		expected = bc(new OCBBlockCipher(AESEngine.newInstance(), AESEngine.newInstance()), key, nonce, aad, plain);
		AesGcmCipher.GcmState ocb = new AesGcmCipher.GcmState();
		GcmEngine.initContext(ocb, true, key, nonce, aad, 128);
		data = plain.clone();
		byte[] tag = new byte[16];
		GcmEngine.doFinal(ocb, data, tag);
		assertArrayEquals(expected, concat(data, tag));
		ocb = new AesGcmCipher.GcmState();
		GcmEngine.initContext(ocb, false, key, nonce, aad, 128);
		byte[] check = new byte[16];
		GcmEngine.doFinal(ocb, data, check);
		assertArrayEquals(plain, data);
		assertArrayEquals(tag, check);
	}

	@Test
	void ocbWithAFifteenByteNonceAndA96BitTagMatchesBouncyCastle() throws Exception {
		byte[] key = bytes(16);
		byte[] nonce = bytes(15);
		byte[] aad = bytes(20);
		byte[] plain = bytes(45);

		OCBBlockCipher bc = new OCBBlockCipher(AESEngine.newInstance(), AESEngine.newInstance());
		bc.init(true, new AEADParameters(new KeyParameter(key), 96, nonce, aad));
		byte[] expected = new byte[bc.getOutputSize(plain.length)];
		bc.doFinal(expected, bc.processBytes(plain, 0, plain.length, expected, 0));

		AesGcmCipher.GcmState ocb = new AesGcmCipher.GcmState();
		GcmEngine.initContext(ocb, true, key, nonce, aad, 96);
		byte[] data = plain.clone();
		byte[] tag = new byte[12];
		GcmEngine.doFinal(ocb, data, tag);
		assertArrayEquals(expected, concat(data, tag));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	@Test
	void xteaAndIdeaMatchBouncyCastle() throws Exception {
		byte[] key = bytes(16);
		byte[] iv = bytes(8);
		byte[] plain = bytes(32);

		byte[] expected = bc(new XTEAEngine(), new KeyParameter(key), plain);
		AesCipherSpec xtea = new AesCipherSpec();
		xtea.setMode(2);
		xtea.setTagLength(32); // rounds
		xtea.setIterationCount(1); // the standard XTEA mixing
		xtea.setKey(key);
		xtea.setIv(iv);
		assertArrayEquals(expected, xtea.createEncryptor().transform(plain, 0, plain.length));
		assertArrayEquals(plain, xtea.createDecryptor().transform(expected, 0, expected.length));

		// IdeaCbcCipher decrypts in CBC mode
		byte[] cbc = bc(CBCBlockCipher.newInstance(new IDEAEngine()), new ParametersWithIV(new KeyParameter(key), iv), plain);
		assertArrayEquals(plain, new IdeaCbcCipher(key, iv, 1, 1, 64).transform(cbc, 0, cbc.length));
		// and in CTR mode, which runs IDEA forwards
		byte[] ctr = bc(SICBlockCipher.newInstance(new IDEAEngine()), new ParametersWithIV(new KeyParameter(key), iv), plain);
		assertArrayEquals(plain, new IdeaCbcCipher(key, iv, 6, 1, 64).transform(ctr, 0, ctr.length));
	}

	@Test
	void blockCiphersDecryptWhatTheyEncryptInEachMode() throws Exception {
		byte[] plain = bytes(32);
		// mode numbers: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 6 CTR; XXTEA and AES
		for (int mode : new int[] {1, 2, 3, 4, 6}) {
			for (BaseTask spec : new BaseTask[] {new BlockCipherSpec2(), new AesCipherConfig()}) {
				spec.setMode(mode);
				spec.setPadding(1);
				spec.initKey();
				spec.initIv();
				byte[] sealed = spec.createEncryptor().transform(plain, 0, plain.length);
				assertArrayEquals(plain, spec.createDecryptor().transform(sealed, 0, sealed.length), spec.getClass().getSimpleName() + " mode " + mode);
			}
		}
	}

	@Test
	void byteShuffleCipherWithAHighFirstKeyByteReversesItself() {
		byte[] plain = bytes(300), data = plain.clone();
		ByteShuffleCipher there = new ByteShuffleCipher(), back = new ByteShuffleCipher();
		there.setKey(new byte[] {(byte) 200});
		back.setKey(new byte[] {(byte) 200});
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> there.transform(data, data.length, true));
		assertFalse(Arrays.equals(plain, data));
		back.transform(data, data.length, false);
		assertArrayEquals(plain, data);
	}

	@Test
	void randomGeneratorMatchesBouncyCastleIsaac() {
		byte[] key = bytes(16), expected = new byte[1024], got = new byte[1024];
		ISAACEngine isaac = new ISAACEngine();
		isaac.init(true, new KeyParameter(key));
		isaac.processBytes(new byte[1024], 0, 1024, expected, 0);
		RandomGenerator generator = new RandomGenerator();
		int[] seed = new int[4];
		for (int i = 0; i < 4; i++)
			seed[i] = Pack.littleEndianToInt(key, i * 4);
		generator.setSeed(seed);
		// ISAACEngine starts from the second batch and hands it out from the first word on
		for (int i = 0; i < 256; i++)
			generator.nextInt();
		for (int i = 255; i >= 0; i--)
			Pack.intToBigEndian(generator.nextInt(), got, i * 4);
		assertArrayEquals(expected, got);
	}
}
