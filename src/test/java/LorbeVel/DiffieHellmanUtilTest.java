package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class DiffieHellmanUtilTest {

	@Test
	void privateValueHasTheRequestedBitsAndBothSidesAgree() throws Exception {
		BigInteger p = BigInteger.probablePrime(512, new SecureRandom());
		BigInteger g = BigInteger.valueOf(2);
		BigInteger[] a = DiffieHellmanUtil.generateDhKeyPair(g, p, 256, "");
		BigInteger[] b = DiffieHellmanUtil.generateDhKeyPair(g, p, 256, "");
		assertTrue(a[0].bitLength() > 192, "private value of " + a[0].bitLength() + " bits");
		assertArrayEquals(DiffieHellmanUtil.computeDhSecret(b[1], a[0], p, g, ""), DiffieHellmanUtil.computeDhSecret(a[1], b[0], p, g, ""));
	}
}
