package LorbeVel;

/**
 * Extracts one string from the parameters using the given lookup paths.
 */
public interface ValueExtractor {
	String extract(Parameters props, String[] paths) throws ODataException;
}
