package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class EncryptedInputStreamTest {

	/** The AES-128 key the decryption header derives from a SHA-1 digest (0x36 and 0x5C pads). */
	private static SecretKeySpec key(byte[] digest) throws Exception {
		byte[] pad = new byte[64];
		Arrays.fill(pad, (byte) 0x36);
		for (int i = 0; i < digest.length; i++) pad[i] ^= digest[i];
		return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(pad), 16), "AES");
	}

	/** A password-only AES-128 entry: IV, random data, verifier with its CRC-32, then the data. */
	private static byte[] entry(String password, byte[] data) throws Exception {
		byte[] iv = new byte[16], rd = new byte[16], v = new byte[16];
		Arrays.fill(iv, (byte) 7);
		Arrays.fill(rd, (byte) 40);
		Arrays.fill(v, (byte) 90);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key(MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8))), new IvParameterSpec(iv));
		byte[] erd = c.doFinal(rd);
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(iv);
		sha.update(rd);
		c.init(Cipher.ENCRYPT_MODE, key(sha.digest()), new IvParameterSpec(iv));
		CRC32 crc = new CRC32();
		crc.update(v, 0, 12);
		ByteBuffer.wrap(v, 12, 4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue());
		byte[] ev = c.update(v), ed = c.doFinal(data);
		ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 16).put(iv).putInt(16 + erd.length + ev.length).putShort((short) 3).putShort((short) 0x660E)
				.putShort((short) 128).putShort((short) 1).putShort((short) erd.length).put(erd).putInt(0)
				.putShort((short) ev.length).put(ev).put(ed);
		return Arrays.copyOf(b.array(), b.position());
	}

	@Test
	void opensWithTheRightPasswordOnlyAndEndsAfterTheData() throws Exception {
		byte[] e = entry("secret", "hello".getBytes(StandardCharsets.US_ASCII));
		EncryptedInputStream in = new EncryptedInputStream(new ByteArrayInputStream(e), "secret".getBytes(StandardCharsets.UTF_8), e.length, 0, 0);
		byte[] buf = new byte[100];
		assertEquals(16, in.read(buf, 0, buf.length));
		assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(buf, 5));
		assertEquals(-1, in.read(buf, 0, buf.length));
		assertEquals(-1, in.read());

		assertThrows(ParseException.class, () -> new EncryptedInputStream(new ByteArrayInputStream(e),
				"wrong".getBytes(StandardCharsets.UTF_8), e.length, 0, 0));
	}
}
