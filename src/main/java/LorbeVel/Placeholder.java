package LorbeVel;

/**
 * Adds nothing to AlgorithmIdentifier (a DigestAlgorithmIdentifier).
 */
class Placeholder extends AlgorithmIdentifier {
}
