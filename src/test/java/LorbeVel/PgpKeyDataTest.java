package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Encryption, signing and verification through the keyring classes, checked with Bouncy Castle. */
class PgpKeyDataTest {
    private static final byte[] MESSAGE = "Pay 100 to account 7\r\n".getBytes(StandardCharsets.US_ASCII);
    private static byte[] publicRing;
    private static byte[] secretRing;
    private static PGPSecretKeyRing secret;

    @BeforeAll
    static void makeKeyring() throws Exception {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 12));
        BcPGPKeyPair pair = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair,
                "Carol <carol@example.com>", sha1, null, null,
                new BcPGPContentSignerBuilder(pair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build("secret".toCharArray()));
        publicRing = rings.generatePublicKeyRing().getEncoded();
        secret = rings.generateSecretKeyRing();
        secretRing = secret.getEncoded();
    }

    private static PGPPrivateKey privateKey() throws Exception {
        return secret.getSecretKey().extractPrivateKey(
                new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build("secret".toCharArray()));
    }

    private static TextBuffer4 message() {
        TextBuffer4 message = new TextBuffer4();
        message.append(MESSAGE, MESSAGE.length);
        return message;
    }

    @Test
    void encryptsAnIntegrityProtectedMessageTheSecretKeyOpens() throws Exception {
        PgpKeyHolder holder = new PgpKeyHolder(publicRing, secretRing, "carol");
        holder.setPassphrase("secret");
        TextBuffer4 message = message();
        holder.encryptMessage(new CryptoUtil(), (byte) PGPEncryptedData.AES_256, message, new InputSource(), 0, true);

        PGPEncryptedDataList list = (PGPEncryptedDataList) new BcPGPObjectFactory(message.getBytes()).nextObject();
        PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) list.get(0);
        assertEquals(secret.getPublicKey().getKeyID(), data.getKeyID());
        assertTrue(data.isIntegrityProtected());
        BcPublicKeyDataDecryptorFactory decryptor = new BcPublicKeyDataDecryptorFactory(privateKey());
        assertEquals(PGPEncryptedData.AES_256, data.getSymmetricAlgorithm(decryptor));
        PGPLiteralData literal = (PGPLiteralData) new BcPGPObjectFactory(data.getDataStream(decryptor)).nextObject();
        assertArrayEquals(MESSAGE, literal.getInputStream().readAllBytes());
        assertTrue(data.verify());
    }

    @Test
    void signsWithTheHolderPassphraseAndRefusesAWrongOne() throws Exception {
        PgpKeyHolder holder = new PgpKeyHolder(publicRing, secretRing, "carol");
        holder.setPassphrase("secret");
        TextBuffer4 message = message();
        OnePassSignaturePacket packet = new OnePassSignaturePacket();
        holder.signData((byte) PGPSignature.BINARY_DOCUMENT, packet, 0, message);

        PGPSignature signature = ((PGPSignatureList) new BcPGPObjectFactory(message.getBytes()).nextObject()).get(0);
        signature.init(new BcPGPContentVerifierBuilderProvider(), secret.getPublicKey());
        signature.update(MESSAGE);
        assertTrue(signature.verify());
        assertEquals(PGPSignature.BINARY_DOCUMENT, packet.getSignatureType());
        assertEquals(HashAlgorithmTags.SHA256, packet.getHashAlgorithm());
        assertEquals(PGPPublicKey.RSA_GENERAL, packet.getPublicKeyAlgorithm());

        holder.setPassphrase("wrong");
        SshException e = assertThrows(SshException.class,
                () -> holder.signData((byte) PGPSignature.BINARY_DOCUMENT, new OnePassSignaturePacket(), 0, message()));
        assertEquals(117, e.getCode());
    }

    /** A one-pass signed message as other OpenPGP programs write it, with the given literal content. */
    private static String signedMessage(byte[] signedContent, byte[] sentContent) throws Exception {
        PGPSignatureGenerator generator = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), secret.getPublicKey());
        generator.init(PGPSignature.BINARY_DOCUMENT, privateKey());
        generator.update(signedContent);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BCPGOutputStream out = new BCPGOutputStream(bytes);
        generator.generateOnePassVersion(false).encode(out);
        try (OutputStream literal = new PGPLiteralDataGenerator().open(out, PGPLiteralData.BINARY, "", sentContent.length,
                new Date())) {
            literal.write(sentContent);
        }
        generator.generate().encode(out);
        out.close();
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void verifiesAOnePassSignedMessageAndRejectsAChangedOne() throws Exception {
        PgpKeyHolder holder = new PgpKeyHolder(publicRing, null, "carol");
        assertTrue(holder.verifySignature(new InputSource(), signedMessage(MESSAGE, MESSAGE), new CryptoUtil()));
        byte[] changed = MESSAGE.clone();
        changed[4] = '9';
        assertFalse(holder.verifySignature(new InputSource(), signedMessage(MESSAGE, changed), new CryptoUtil()));
    }
}
