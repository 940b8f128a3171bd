package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.Vector;

import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class RequestSignerTest {

	private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

	private static HeaderPair pair(String name, String value) {
		HeaderPair pair = new HeaderPair();
		pair.setName(name);
		pair.setValue(value);
		return pair;
	}

	@Test
	void signsTheDocumentedS3GetObjectExample() {
		RequestSigner signer = new RequestSigner(null);
		signer.setCredentials("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "s3");
		signer.setSigningTime(Instant.parse("2013-05-24T00:00:00Z").toEpochMilli());
		Vector headers = new Vector();
		headers.add(pair("Range", "bytes=0-9"));
		headers.add(pair("x-amz-content-sha256", EMPTY_SHA256));
		TextBuffer3 out = new TextBuffer3();

		signer.signV4(false, "GET", "us-east-1", "https://examplebucket.s3.amazonaws.com/test.txt", new Vector(),
				headers, EMPTY_SHA256, out);

		assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, "
				+ "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, "
				+ "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41", out.get());
		assertEquals("20130524T000000Z", ((HeaderPair) headers.get(2)).getValue());
	}

	@Test
	void signsTheDocumentedIamListUsersExampleWithItsQuery() {
		RequestSigner signer = new RequestSigner(null);
		signer.setCredentials("AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", "iam");
		signer.setSigningTime(Instant.parse("2015-08-30T12:36:00Z").toEpochMilli());
		Vector headers = new Vector();
		headers.add(pair("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
		TextBuffer3 out = new TextBuffer3();

		signer.signV4(false, "GET", "us-east-1", "https://iam.amazonaws.com/?Version=2010-05-08&Action=ListUsers",
				null, headers, EMPTY_SHA256, out);

		assertEquals("AWS4-HMAC-SHA256\n20150830T123600Z\n20150830/us-east-1/iam/aws4_request\n"
				+ "f536975d06c0309214f805bb90ccff089219ecd68b2577efef23edd43b7e1a59", signer.getLastStringToSign());
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/iam/aws4_request, "
				+ "SignedHeaders=content-type;host;x-amz-date, "
				+ "Signature=5d672d79c15b13162d9279b0855cfba6789a8edb4c82c400e06b5924a6f2b5d7", out.get());
	}

	@Test
	void requestBodyKeepsTheClosedSequence() {
		RequestBody body = new RequestBody();
		body.writeTo(new DerWriter());
		assertEquals("[48, 2, 48, 0]", java.util.Arrays.toString(body.data));
	}
}
