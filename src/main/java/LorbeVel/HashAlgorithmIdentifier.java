package LorbeVel;

/**
 * The algorithm identifier of a hash function, as used in the parameters of another identifier.
 */
class HashAlgorithmIdentifier extends AlgorithmIdentifier {
}
