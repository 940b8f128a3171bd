package LorbeVel;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The algorithm parameters that go with the bytes of an encryption key.
 */
interface KeyAlgorithmParameters extends AlgorithmParameterSpec {
}
