package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class HttpHeadersTest {

	@Test
	void parsesFoldedLinesSkipsInvalidOnesAndFindsNamesWithoutCase() {
		Vector headers = new Vector();
		String[] error = new String[1];
		HttpHeaders.parseInto(headers,
				"Content-Type: text/plain\r\nX-Note: a\r\n b\r\nBad line\r\nLocation: http://host/x\r\n\r\n", error);

		assertEquals(3, headers.size());
		assertEquals("Invalid header line 'Bad line'.", error[0]);
		assertEquals("text/plain", HttpHeaders.getHeaderValue(headers, "content-type"));
		assertEquals("a\r\n b", HttpHeaders.getHeaderValue(headers, "X-NOTE"));
		assertEquals("http://host/x", HttpHeaders.getHeaderValue(headers, "Location"));
		assertEquals("", HttpHeaders.getHeaderValue(headers, "Missing"));
		assertNull(HttpHeaders.findHeader(headers, "Missing"));
		assertEquals("X-Note: a b", HttpHeaders.unfold("X-Note: a\r\n b"));
	}
}
