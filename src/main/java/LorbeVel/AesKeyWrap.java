package LorbeVel;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 3394 AES Key Wrap.
 * This implementation wraps a key with a Key Encryption Key using the AES cipher.
 */
public class AesKeyWrap {

	/** 64 bit initial vector as defined by rfc3394. */
	private static final byte[] KEY_WRAP_IV = {
			(byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6 };

	/** For FIPS usage. */
	private Cipher cipher;

	/**
	 * Sets a long value into the given array in big-endian order.
	 * @param value The value.
	 * @param arr The array.
	 * @param offset The offset.
	 */
	private static void putLongBigEndian(long value, byte[] arr, int offset) {
		// Eight bytes are written from the highest index down, so the most significant byte ends
		// up at offset.
		for (int i = (Long.SIZE >> 3) - 1; i >= 0; i--) {
			arr[offset + i] = (byte) (value & 0xff);
			value >>>= 8;
		}
	}

	/**
	 * Wraps the key using the kek.
	 * @param kek The key encryption key.
	 * @param data The key data to wrap.
	 * @param offset The offset into data.
	 * @param length The length of data to wrap.
	 * @return The wrapped key data.
	 * @throws Exception The key could not be wrapped.
	 */
	public byte[] wrap(byte[] kek, byte[] data, int offset, int length) throws Exception {
		return wrapKey(kek, null, data, offset, length);
	}

	/**
	 * Wraps a key using the kek with the provided iv.
	 * @param kek The key encryption key.
	 * @param iv The initial vector.
	 * @param data The key data to wrap.
	 * @param offset The offset into data.
	 * @param length The length of data to wrap.
	 * @return The wrapped key data.
	 * @throws Exception The key could not be wrapped.
	 */
	public byte[] wrapKey(byte[] kek, byte[] iv, byte[] data, int offset, int length) throws Exception {
		// In FIPS mode the provider's AESKW cipher does all the work, and the length checks below
		// are skipped.
		if (ConfigurableProcessor.fipsMode)
			return doCipher(kek, iv, data, offset, length, true);

		if (iv == null || iv.length == 0)
			iv = KEY_WRAP_IV;

		// Input must be at least two 64-bit blocks and a whole number of blocks, e.g. a 16-byte
		// key gives n = 2 and a 24-byte result.
		if (length < 16 || length % 8 != 0 || iv.length != 8)
			throw new InvalidPaddingException("Invalid length.");

		AesSettings settings = new AesSettings();
		settings.setMode(2);
		settings.setPadding(2);
		settings.setKey(kek);

		ByteTransform encryptor = settings.createEncryptor();

		// The output is the 8-byte integrity register followed by the n data blocks, so it is 8
		// bytes longer than the input.
		int n = length / 8;
		byte[] r = new byte[length + 8];
		byte[] b = new byte[16];

		System.arraycopy(iv, 0, r, 0, 8);
		System.arraycopy(data, offset, r, 8, length);

		// Encryption.
		for (int j = 0; j <= 5; j++) {
			for (int x = 1; x <= n; x++) {
	        	System.arraycopy(r, 0, b, 0, 8);
	        	System.arraycopy(r, 8 * x, b, 8, 8);

	        	encryptor.transformBlock(b, 0, b.length, b, 0);

	        	// The counter t = n*j + x goes from 1 to 6n across the six rounds and is XORed
	        	// into the top half of the block.
	        	putLongBigEndian((x + (n * j)), r, 0);
	        	for (int i = 0; i < 8; i++)
	        		r[i] ^= b[i];

	        	System.arraycopy(b, 8, r, 8 * x, 8);
			}
		}

		return r;
	}

	/**
	 * Unwraps the key using the kek.
	 * @param kek The key encryption key.
	 * @param data The key data to unwrap.
	 * @param offset The offset into data.
	 * @param length The length of data to unwrap.
	 * @return The unwrapped key data.
	 * @throws Exception The key could not be unwrapped.
	 */
	public byte[] unwrap(byte[] kek, byte[] data, int offset, int length) throws Exception {
		return unwrapKey(kek, null, data, offset, length);
	}

	/**
	 * Unwraps a key using the kek with the provided iv.
	 * @param kek The key encryption key.
	 * @param iv The initial vector.
	 * @param data The key data to unwrap.
	 * @param offset The offset into data.
	 * @param length The length of data to unwrap.
	 * @return The unwrapped key data.
	 * @throws Exception The key could not be unwrapped.
	 */
	public byte[] unwrapKey(byte[] kek, byte[] iv, byte[] data, int offset, int length) throws Exception {
		if (ConfigurableProcessor.fipsMode)
			return doCipher(kek, iv, data, offset, length, false);

		if (iv == null || iv.length == 0)
			iv = KEY_WRAP_IV;

		if (length < 16 || length % 8 != 0 || iv.length != 8)
			throw new InvalidPaddingException("Invalid length.");

		AesSettings settings = new AesSettings();
		settings.setMode(2);
		settings.setPadding(2);
		settings.setKey(kek);

		ByteTransform decryptor = settings.createDecryptor();

		// n counts the data blocks after the 8-byte register, so the result is 8 bytes shorter
		// than the input.
		int n = (length / 8) - 1;
		byte[] a = new byte[8];
		byte[] r = new byte[length - 8];
		byte[] b = new byte[16];

		System.arraycopy(data, offset, a, 0, 8);
		System.arraycopy(data, offset + 8, r, 0, r.length);

		// Decryption.
		for (int j = 5; j >= 0; j--) {
			for (int i = n; i > 0; i--) {
				// The counters run in reverse, from 6n down to 1, matching the wrap order so each
				// step undoes its partner.
				putLongBigEndian((i + (n * j)), b, 0);

                for (int x = 0; x < 8; x++)
                	b[x] ^= a[x];

                System.arraycopy(r, (i - 1) * 8, b, 8, 8);

                decryptor.transformBlock(b, 0, b.length, b, 0);

                System.arraycopy(b, 0, a, 0, 8);
                System.arraycopy(b, 8, r, (i - 1) * 8, 8);
			}
		}

		// The recovered register must equal the IV; a wrong key or damaged data fails here instead
		// of returning bad key bytes.
		for (int i = 0; i < 8; i++) {
			if (iv[i] != a[i])
				throw new InvalidPaddingException("Integrity check failed.");
		}

		return r;
	}

	/**
	 * Performs the key wrap or unwrap cipher operations using FIPS.
	 */
	private byte[] doCipher(byte[] kek, byte[] iv, byte[] data, int offset, int length, boolean wrap)
			throws InvalidPaddingException {
		// The FIPS path accepts only the default IV, whether given explicitly or left empty.
		if (iv != null && iv.length != 0 && !Arrays.equals(KEY_WRAP_IV, iv))
			throw new ParseException("IV cannot be used for AES key wrap.");

		try {
			// The cipher is created lazily and then reused, so one instance of this class must not
			// be used by several threads at once.
			if (cipher == null)
				cipher = Cipher.getInstance("AESKW", "BCFIPS");

			SecretKeySpec kekSpec = new SecretKeySpec(kek, "aes");

			if (wrap) {
				SecretKeySpec keySpec = new SecretKeySpec(data, offset, length, "aes");
				cipher.init(Cipher.WRAP_MODE, kekSpec);
				return cipher.wrap(keySpec);
			}

			byte[] wrappedKey = data;
			// The input is copied only when it is a slice, because unwrap takes a whole array.
			if (offset != 0 || data.length != length) {
				wrappedKey = new byte[length];
				System.arraycopy(data, offset, wrappedKey, 0, length);
			}

			cipher.init(Cipher.UNWRAP_MODE, kekSpec);
			Key spec = cipher.unwrap(wrappedKey, "aes", Cipher.SECRET_KEY);

			return spec.getEncoded();
		}
		catch (Exception ex) {
			// Every provider failure is reported as InvalidPaddingException, matching the checks
			// on the non-FIPS path.
			throw new InvalidPaddingException(ex.getMessage());
		}
	}

}
