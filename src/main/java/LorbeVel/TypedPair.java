package LorbeVel;

/**
 * Fixes the writer mode to 5 for every instance.
 */
public class TypedPair extends XmlWriter {

	public TypedPair(Object listenerObject, Object parentObject) {
		super(listenerObject, parentObject);
		setMode(5);
	}

}
