package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class JwtAssertionTest {

	private static PkceParams params(String algorithm) {
		PkceParams p = new PkceParams();
		p.setJwtAlgorithm(algorithm);
		p.setJwtIssuer("client");
		p.setJwtAudience("https://login.example.com");
		p.setJwtIssuedAt(1700000000L);
		return p;
	}

	@Test
	void hmacRsaAndEcdsaAssertionsVerifyWithTheJdk() throws Exception {
		PkceParams hs = params("HS384");
		hs.setRequestTokenSecret("a shared secret");
		String[] jwt = JwtAssertion.buildAssertion(hs).split("\\.");
		assertEquals("{\"typ\":\"JWT\",\"alg\":\"HS384\"}", new String(Base64.getUrlDecoder().decode(jwt[0]), StandardCharsets.UTF_8));
		assertEquals("{\"aud\":\"https://login.example.com\",\"iss\":\"client\",\"iat\":1700000000,\"exp\":1700003600}",
				new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA384");
		mac.init(new SecretKeySpec("a shared secret".getBytes(StandardCharsets.UTF_8), "HmacSHA384"));
		assertArrayEquals(mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII)), Base64.getUrlDecoder().decode(jwt[2]));

		// RS256 and ES256 with a PEM private key given as a blob
		String[][] cases = {{"RS256", "RSA", "SHA256withRSA"}, {"ES256", "EC", "SHA256withECDSAinP1363Format"}};
		for (String[] c : cases) {
			KeyPair key = KeyPairGenerator.getInstance(c[1]).generateKeyPair();
			PkceParams p = params(c[0]);
			p.setCertStoreType("PEMKEY_BLOB");
			p.setCertStore("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded())
					+ "\n-----END PRIVATE KEY-----\n");
			p.setCertSubject("*");
			jwt = JwtAssertion.buildAssertion(p).split("\\.");
			Signature verifier = Signature.getInstance(c[2]);
			verifier.initVerify(key.getPublic());
			verifier.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
			assertTrue(verifier.verify(Base64.getUrlDecoder().decode(jwt[2])), c[0]);
		}

		hs.setJwtIssuer(null);
		assertThrows(ODataException.class, () -> JwtAssertion.buildAssertion(hs));
	}
}
