package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CrLfNormalizingInputStreamTest {

	@Test
	void everyKindOfLineBreakBecomesOneCrLf() throws IOException {
		String text = "a\rb\nc\r\nd\n\re\r\r\nf\n";
		CrLfNormalizingInputStream in = new CrLfNormalizingInputStream(
				new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[3];
		int n;
		while ((n = in.read(buf, 0, buf.length)) != -1) {
			out.write(buf, 0, n);
		}

		assertEquals(text.replaceAll("\r\n|\r|\n", "\r\n"), out.toString(StandardCharsets.US_ASCII));
	}
}
