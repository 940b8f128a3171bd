package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class GzipInputStreamTest {

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(data);
		}
		return out.toByteArray();
	}

	private static byte[] readAll(GzipInputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		int n;
		while ((n = in.read(buf, 0, buf.length)) >= 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	void inflatesJdkGzipMembersOneAfterAnother() throws IOException {
		byte[] first = "id,name\n1,alpha\n2,beta\n".repeat(500).getBytes(StandardCharsets.UTF_8);
		byte[] second = "second member".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(gzip(first));
		both.write(gzip(second));

		GzipInputStream in = new GzipInputStream(new ByteArrayInputStream(both.toByteArray()));
		in.readHeader("UTF-8");
		assertArrayEquals(first, readAll(in));
		assertEquals(gzip(first).length, in.getBytesRead());

		in.prepareNextEntry();
		assertArrayEquals(second, readAll(in));
	}

	@Test
	void rejectsAMemberWhoseCrcDoesNotMatch() throws IOException {
		byte[] data = gzip("checked payload".getBytes(StandardCharsets.UTF_8));
		data[data.length - 8] ^= 1;

		GzipInputStream in = new GzipInputStream(new ByteArrayInputStream(data));
		in.readHeader("UTF-8");
		assertThrows(SshException.class, () -> readAll(in));
	}
}
