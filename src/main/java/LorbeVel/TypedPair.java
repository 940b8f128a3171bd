package LorbeVel;

/**
 * Fixes the writer mode to 5 for every instance.
 */
public class TypedPair extends XmlWriter {

	public TypedPair(Object inputValue, Object convertedValue) {
		super(inputValue, convertedValue);
		setMode(5);
	}

}
