package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RS256 and PS256 signatures through the JWS processor with a key and certificate made in the test. */
class JwsProcessorRsaTest {
    private static final String PAYLOAD = "{\"sub\":\"report\"}";
    private static Certificate2 signingKey;
    private static Certificate2 publicCert;

    @BeforeAll
    static void loadKeys() throws Exception {
        CertParserTest.makeCertificates();
        Base64.Encoder mime = Base64.getMimeEncoder();
        signingKey = new Certificate2("-----BEGIN CERTIFICATE-----\n" + mime.encodeToString(CertParserTest.server.getEncoded())
                + "\n-----END CERTIFICATE-----\n-----BEGIN PRIVATE KEY-----\n"
                + mime.encodeToString(CertParserTest.serverKey.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        publicCert = new Certificate2(CertParserTest.server.getEncoded());
    }

    private static JwsProcessor processor(int algorithm, Certificate2 certificate, String input) {
        JwsProcessor jws = new ListenerAdapter(null, new Object());
        jws.reset();
        jws.setAlgorithm(algorithm);
        jws.setCertificate(certificate);
        jws.setInput(input.getBytes(StandardCharsets.UTF_8));
        return jws;
    }

    private static String[] sign(int algorithm) {
        JwsProcessor jws = processor(algorithm, signingKey, PAYLOAD);
        jws.sign();
        return new String(jws.getOutput(), StandardCharsets.US_ASCII).split("\\.");
    }

    private static String verify(int algorithm, String compact) {
        JwsProcessor jws = processor(algorithm, publicCert, compact);
        jws.verify();
        return new String(jws.getOutput(), StandardCharsets.UTF_8);
    }

    @Test
    void rs256AndPs256SignaturesAreTheOnesTheJdkMakesAndVerifies() throws Exception {
        String[] rs = sign(3);
        byte[] signingInput = (rs[0] + "." + rs[1]).getBytes(StandardCharsets.US_ASCII);
        assertTrue(new String(Base64.getUrlDecoder().decode(rs[0]), StandardCharsets.UTF_8).contains("\"RS256\""));
        Signature pkcs1 = Signature.getInstance("SHA256withRSA");
        pkcs1.initSign(CertParserTest.serverKey.getPrivate());
        pkcs1.update(signingInput);
        assertArrayEquals(pkcs1.sign(), Base64.getUrlDecoder().decode(rs[2]));
        assertEquals(PAYLOAD, verify(3, String.join(".", rs)));

        String[] ps = sign(9);
        Signature pss = Signature.getInstance("RSASSA-PSS");
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pss.initVerify(CertParserTest.serverKey.getPublic());
        pss.update((ps[0] + "." + ps[1]).getBytes(StandardCharsets.US_ASCII));
        assertTrue(pss.verify(Base64.getUrlDecoder().decode(ps[2])));
        assertEquals(PAYLOAD, verify(9, String.join(".", ps)));
    }

    @Test
    void refusesASignatureOfAnotherKeyOrPayload() throws Exception {
        String[] rs = sign(3);
        String changed = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(PAYLOAD.replace("report", "secret").getBytes(StandardCharsets.UTF_8));
        assertEquals(202, assertThrows(SshException.class, () -> verify(3, rs[0] + "." + changed + "." + rs[2])).getErrorCode());

        Certificate2 otherCert = new Certificate2(CertParserTest.ca.getEncoded());
        JwsProcessor jws = processor(3, otherCert, String.join(".", rs));
        assertEquals(202, assertThrows(SshException.class, jws::verify).getErrorCode());
    }
}
