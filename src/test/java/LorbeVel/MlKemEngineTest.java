package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.kems.MLKEMExtractor;
import org.bouncycastle.crypto.kems.MLKEMGenerator;
import org.bouncycastle.crypto.params.MLKEMParameters;
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters;
import org.junit.jupiter.api.Test;

class MlKemEngineTest {

	@Test
	void keysAndSecretsMatchBouncyCastleAndAChangedCiphertextIsRejected() throws Exception {
		int[] sets = {512, 768, 1024};
		MLKEMParameters[] reference = {MLKEMParameters.ml_kem_512, MLKEMParameters.ml_kem_768, MLKEMParameters.ml_kem_1024};
		Random random = new Random(9);
		for (int n = 0; n < sets.length; n++) {
			byte[] seed = new byte[64];
			byte[] message = new byte[32];
			random.nextBytes(seed);
			random.nextBytes(message);
			MlKemEngine engine = new MlKemEngine(MlKemParams.forParamSet(sets[n]));
			byte[][] pair = engine.generateKeyPair(seed);
			MLKEMPrivateKeyParameters bc = new MLKEMPrivateKeyParameters(reference[n], seed)
					.withPreferredFormat(MLKEMPrivateKeyParameters.EXPANDED_KEY);
			assertArrayEquals(bc.getPublicKey(), pair[1]);
			assertArrayEquals(bc.getEncoded(), pair[0]);

			// our encapsulation opens with Bouncy Castle and theirs with ours
			byte[][] sealed = engine.encapsulate(pair[1], message);
			assertArrayEquals(sealed[1], new MLKEMExtractor(bc).extractSecret(sealed[0]));
			SecretWithEncapsulation theirs = new MLKEMGenerator(new SecureRandom()).generateEncapsulated(bc.getPublicKeyParameters());
			assertArrayEquals(theirs.getSecret(), engine.decapsulate(pair[0], theirs.getEncapsulation()));

			// implicit rejection: a changed ciphertext gives the rejection secret, as the reference does
			byte[] changed = sealed[0].clone();
			changed[0] ^= 1;
			byte[] rejected = engine.decapsulate(pair[0], changed);
			assertFalse(Arrays.equals(sealed[1], rejected));
			assertArrayEquals(new MLKEMExtractor(bc).extractSecret(changed), rejected);

			// the key exchange's calls
			byte[][] keys = CryptoUtil.mlKemGenerateKeyPair(sets[n]);
			byte[][] exchanged = CryptoUtil.mlKemEncapsulate(keys[1]);
			assertArrayEquals(exchanged[1], CryptoUtil.mlKemDecapsulate(keys[0], exchanged[0]));
		}
	}
}
