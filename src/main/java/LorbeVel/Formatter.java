package LorbeVel;

/**
 * A named formatter: turns the given values into one text, steered by its options.
 */
public interface Formatter {
	/**
	 * Formats values with the given options.
	 */
	String format(String[] values, String[] options) throws Exception;
}
