package LorbeVel;

/**
 * Base of the small value objects (headers, parts, settings, nodes) that can be copied with
 * clone; a value that carries text may name its character set.
 */
public abstract class BaseAttribute implements Cloneable {
	/**
	 * The character set of the value's text; the base value has none (null).
	 */
	public String getCharset() {
		return null;
	}
}
