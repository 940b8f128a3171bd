package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertParserTest {
    static KeyPair caKey;
    static KeyPair serverKey;
    static X509Certificate ca;
    /** Issued by ca for 127.0.0.1 and db.example.com. */
    static X509Certificate server;

    static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** An X.509 v3 certificate for the subject's key signed with SHA256withRSA by the issuer's key. */
    static X509Certificate issue(String subject, KeyPair subjectKey, String issuer, PrivateKey issuerKey, long serial,
            boolean authority) throws Exception {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(serial)));
        tbs.setSignature(algorithm);
        tbs.setIssuer(new X500Name(issuer));
        tbs.setSubject(new X500Name(subject));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 3_600_000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86_400_000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(subjectKey.getPublic().getEncoded()));
        tbs.setExtensions(new Extensions(authority
                ? new Extension[] {new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded())}
                : new Extension[] {new Extension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.dNSName, "db.example.com"),
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1")}).getEncoded())}));
        TBSCertificate body = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(issuerKey);
        signature.update(body.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(body);
        certificate.add(algorithm);
        certificate.add(new DERBitString(signature.sign()));
        byte[] der = new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    @BeforeAll
    static synchronized void makeCertificates() throws Exception {
        if (server != null)
            return; // shared with the TLS and JWS tests
        caKey = rsa();
        serverKey = rsa();
        ca = issue("O=Example,CN=Test Root", caKey, "O=Example,CN=Test Root", caKey.getPrivate(), 1, true);
        server = issue("O=Example,CN=db.example.com", serverKey, "O=Example,CN=Test Root", caKey.getPrivate(), 0x1234, false);
    }

    private static String pem(byte[] der) {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n";
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    private static class Collector implements CertListener {
        final List<byte[]> certificates = new ArrayList<>();
        final List<String> numbers = new ArrayList<>();

        public void onCertificateInfo(byte[] cert, String number, String issuer, String id, int extensions, int usage) {
        }

        public void onCertificate(byte[] der, String number, String issuer, String id, boolean authorized) {
            certificates.add(der);
            numbers.add(number);
        }

        public void onStatusInfo(int hashCode, String alias, String error) {
        }
    }

    @Test
    void reportsAPemChainInOrderAndDescribesEachCertificate() throws Exception {
        Collector collector = new Collector();
        CertParser parser = new CertParser(collector);
        parser.setMode(9);
        parser.setEncoded("Bag Attributes\n" + pem(server.getEncoded()) + pem(ca.getEncoded()));
        parser.process();
        assertEquals(2, collector.certificates.size());
        assertArrayEquals(server.getEncoded(), collector.certificates.get(0));
        assertArrayEquals(ca.getEncoded(), collector.certificates.get(1));
        assertEquals("1234", collector.numbers.get(0));

        parser.load(collector.certificates.get(0));
        assertEquals("CN=db.example.com, O=Example", parser.getSubject());
        assertEquals("CN=Test Root, O=Example", parser.getIssuer());
        assertEquals("dns:db.example.com,ip:127.0.0.1", parser.getSubjectAltNames());
        assertEquals(hex("SHA-1", server.getEncoded()), parser.getThumbprint());
        assertEquals(hex("SHA-256", server.getEncoded()), parser.getAlternateThumbprint());
        assertEquals(server.getNotAfter().toString(), parser.getExpires());

        parser.setEncoded("not a certificate");
        assertEquals(270, assertThrows(ParseException.class, parser::process).getCode());
    }

    @Test
    void acceptsAServerChainByThumbprintOfAnyOfItsCertificates() throws Exception {
        ByteArrayOutputStream chain = new ByteArrayOutputStream();
        chain.write(server.getEncoded());
        chain.write(ca.getEncoded());
        byte[] received = chain.toByteArray();
        String caSha1 = hex("SHA-1", ca.getEncoded()).replaceAll("(..)(?!$)", "$1:");
        String serverSha256 = hex("SHA-256", server.getEncoded()).toLowerCase();

        assertTrue(ScriptFunctionBase.checkCertificate(null, caSha1, null, "server", received, false));
        assertTrue(ScriptFunctionBase.checkCertificate(null, "00FF;" + serverSha256, null, "server", received, false));
        assertFalse(ScriptFunctionBase.checkCertificate(null, hex("SHA-1", new byte[1]), null, "server", received, true));
        assertTrue(ScriptFunctionBase.checkCertificate(null, "*", null, "server", received, false));
        // an empty setting keeps the platform's verdict
        assertFalse(ScriptFunctionBase.checkCertificate(null, "", null, "server", received, false));
        assertTrue(ScriptFunctionBase.checkCertificate(null, "trusted", null, "server", received, true));
    }

    @Test
    void rsaKeyLoadsAPacketWithItsPrivateParts() throws Exception {
        RsaKeyPacket p = CryptoUtil.createKeyPacket(1024);
        RsaKey key = new RsaKey();
        key.loadFrom(p);
        assertArrayEquals(p.modulus, key.getModulus());
        assertArrayEquals(p.privateExponent, key.getPrivateExponent());
        assertArrayEquals(p.crtCoefficient, key.getCrtCoefficient());
    }
}
