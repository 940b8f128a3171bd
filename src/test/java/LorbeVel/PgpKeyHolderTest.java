package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgpKeyHolderTest {
    private static byte[] publicRing;
    private static byte[] secretRing;

    @BeforeAll
    static void makeKeyring() throws Exception {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 12));
        BcPGPKeyPair pair = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair,
                "Alice <alice@example.com>", sha1, null, null,
                new BcPGPContentSignerBuilder(pair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build("secret".toCharArray()));
        publicRing = rings.generatePublicKeyRing().getEncoded();
        secretRing = rings.generateSecretKeyRing().getEncoded();
    }

    @Test
    void selectsTheKeyByUserIdFromTheKeyring() {
        PgpKeyHolder holder = new PgpKeyHolder(publicRing, secretRing, "alice@example");
        assertEquals("Alice <alice@example.com>", holder.getUserIdString());
        assertEquals(1, holder.getAlgorithm());
        assertEquals(1024, holder.getKeyBits());
        assertTrue(holder.hasSecretKey());
        assertTrue(holder.describe(true, true, true).contains(">Secret Key:"));
    }

    @Test
    void aUserIdWithNoKeyIsRefused() {
        SshException e = assertThrows(SshException.class, () -> new PgpKeyHolder(publicRing, null, "bob"));
        assertEquals(114, e.getCode());
    }
}
