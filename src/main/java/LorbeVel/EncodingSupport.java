package LorbeVel;

/**
 * Base of the text encoding helpers (PEM).
 */
public class EncodingSupport {
}
