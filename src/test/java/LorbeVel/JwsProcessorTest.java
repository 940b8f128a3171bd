package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class JwsProcessorTest {

	/** RFC 7515 appendix A.1: the HS256 key and the compact JWS it signs. */
	private static final byte[] RFC_KEY = Base64.getUrlDecoder().decode(
			"AyM1SysPpbyDfgZld3umj1qzKObwVMkoqQ-EstJQLr_T-1qS0gZH75aKtMN3Yj0iPS4hcgUuTwjAzZr1Z9CAow");
	private static final String RFC_JWS = "eyJ0eXAiOiJKV1QiLA0KICJhbGciOiJIUzI1NiJ9"
			+ ".eyJpc3MiOiJqb2UiLA0KICJleHAiOjEzMDA4MTkzODAsDQogImh0dHA6Ly9leGFtcGxlLmNvbS9pc19yb290Ijp0cnVlfQ"
			+ ".dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk";
	private static final String RFC_PAYLOAD = "{\"iss\":\"joe\",\r\n \"exp\":1300819380,\r\n \"http://example.com/is_root\":true}";

	/** The processor as JwtProcessor drives it: algorithm 0 = HS256, raw key bytes. */
	private static JwsProcessor processor(byte[] key, String input) {
		JwsProcessor jws = new ListenerAdapter(null, new Object());
		jws.reset();
		jws.setAlgorithm(0);
		jws.setKey(key);
		jws.setInput(input.getBytes(StandardCharsets.UTF_8));
		return jws;
	}

	private static String verify(byte[] key, String compact) {
		JwsProcessor jws = processor(key, compact);
		jws.verify();
		return new String(jws.getOutput(), StandardCharsets.UTF_8);
	}

	@Test
	void verifiesTheRfc7515Hs256Example() {
		assertEquals(RFC_PAYLOAD, verify(RFC_KEY, RFC_JWS));
	}

	@Test
	void verifiesTheExampleInTheFlattenedJsonSerialization() {
		String[] parts = RFC_JWS.split("\\.");
		assertEquals(RFC_PAYLOAD, verify(RFC_KEY, "{\"payload\":\"" + parts[1] + "\",\"protected\":\"" + parts[0] + "\",\"signature\":\"" + parts[2] + "\"}"));
	}

	@Test
	void signsWithAnHmacTheJdkComputesAlikeAndVerifiesItsOwnOutput() throws Exception {
		JwsProcessor jws = processor(RFC_KEY, "{\"sub\":\"query\"}");
		jws.sign();
		String compact = new String(jws.getOutput(), StandardCharsets.US_ASCII);
		String[] parts = compact.split("\\.");
		assertEquals(3, parts.length, compact);
		assertEquals("{\"sub\":\"query\"}", new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));

		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(RFC_KEY, "HmacSHA256"));
		byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals(expected, Base64.getUrlDecoder().decode(parts[2]));

		assertEquals("{\"sub\":\"query\"}", verify(RFC_KEY, compact));
	}

	@Test
	void refusesAChangedPayloadOrAnotherKey() {
		String[] parts = RFC_JWS.split("\\.");
		String changed = Base64.getUrlEncoder().withoutPadding().encodeToString(
				RFC_PAYLOAD.replace("joe", "eve").getBytes(StandardCharsets.UTF_8));
		assertEquals(202, assertThrows(SshException.class,
				() -> verify(RFC_KEY, parts[0] + "." + changed + "." + parts[2])).getErrorCode());

		byte[] otherKey = RFC_KEY.clone();
		otherKey[0] ^= 1;
		assertEquals(202, assertThrows(SshException.class, () -> verify(otherKey, RFC_JWS)).getErrorCode());
	}
}
