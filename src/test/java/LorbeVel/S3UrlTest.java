package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class S3UrlTest {

	@Test
	void splitsBucketAndKeyWhateverThePrefixCase() throws Exception {
		S3Url url = S3Url.parse("S3://Reports/2026/q4.csv");
		assertEquals("Reports", url.getBucket());
		assertEquals("2026/q4.csv", url.getKey());

		S3Url bucketOnly = S3Url.parse("s3://reports");
		assertEquals("reports", bucketOnly.getBucket());
		assertEquals("", bucketOnly.getKey());
	}

	@Test
	void rejectsOtherSchemesAndBarePrefixes() {
		assertThrows(ODataException.class, () -> S3Url.parse("https://reports/q4.csv"));
		assertTrue(S3Url.hasAnyPrefix("S3://reports", S3Url.PREFIXES));
		assertFalse(S3Url.hasAnyPrefix("s3://", S3Url.PREFIXES));
	}
}
