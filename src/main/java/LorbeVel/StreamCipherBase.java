package LorbeVel;

/**
 * Base of the stream ciphers that XOR data with a keystream.
 */
public class StreamCipherBase {
}
