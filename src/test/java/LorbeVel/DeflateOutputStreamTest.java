package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

class DeflateOutputStreamTest {

	private static final byte[] DATA = "id,name,city\n1,alpha,Oslo\n2,beta,Rome\n".repeat(300)
			.getBytes(StandardCharsets.UTF_8);

	private static byte[] write(CompressedOutputStream out, ByteArrayOutputStream target) throws IOException {
		out.write(DATA, 0, 1000);
		out.write(DATA, 1000, DATA.length - 1000);
		out.close();
		return target.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[777];
		int n;
		while ((n = in.read(buf, 0, buf.length)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	@Test
	void zlibRawDeflateAndGzipWrittenByTheCodeInflateWithTheJdk() throws IOException {
		ByteArrayOutputStream zlib = new ByteArrayOutputStream();
		byte[] wrapped = write(new DeflateOutputStream(zlib), zlib);
		assertEquals(0x78, wrapped[0] & 0xFF);
		assertArrayEquals(DATA, readAll(new InflaterInputStream(new ByteArrayInputStream(wrapped))));

		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflateOutputStream noWrap = new DeflateOutputStream(raw);
		noWrap.setNoWrap(true);
		noWrap.setCompressionLevel(9);
		byte[] rawBytes = write(noWrap, raw);
		assertArrayEquals(DATA, readAll(new InflaterInputStream(new ByteArrayInputStream(rawBytes), new Inflater(true))));

		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		TarOutputStream gzip = new TarOutputStream(gz);
		gzip.setName("rows.csv");
		byte[] gzBytes = write(gzip, gz);
		assertEquals("rows.csv", new String(gzBytes, 10, 8, StandardCharsets.UTF_8));
		assertArrayEquals(DATA, readAll(new GZIPInputStream(new ByteArrayInputStream(gzBytes))));
	}

	@Test
	void deflateInputStreamInflatesJdkZlibDataAndRefusesABadHeader() throws IOException {
		ByteArrayOutputStream zlib = new ByteArrayOutputStream();
		try (OutputStream out = new DeflaterOutputStream(zlib)) {
			out.write(DATA);
		}
		DeflateInputStream in = new DeflateInputStream(new ByteArrayInputStream(zlib.toByteArray()), true);
		in.readHeader("UTF-8");
		assertArrayEquals(DATA, readAll(in));

		byte[] damaged = zlib.toByteArray();
		damaged[1] ^= 1; // header no longer a multiple of 31
		DeflateInputStream bad = new DeflateInputStream(new ByteArrayInputStream(damaged), true);
		SshException e = assertThrows(SshException.class, () -> bad.readHeader("UTF-8"));
		assertEquals("The deflate header is invalid.", e.getMessage());
	}
}
