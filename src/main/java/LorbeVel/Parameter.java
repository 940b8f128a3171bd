package LorbeVel;

/**
 * A named statement parameter as passed to prepared statements and their metadata.
 */
public class Parameter extends Param {
	public Parameter(String name, Object value) {
		super(name, value);
	}

	public Parameter(String name, int dataType, Object value) {
		super(name, dataType, value);
	}
}
