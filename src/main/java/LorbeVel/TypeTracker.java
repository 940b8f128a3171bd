package LorbeVel;

import java.util.Hashtable;

/**
 * Works out the type and size of each column of a schema from its sample values: every column has
 * a ValueTypeDetector that each sample narrows. A column can be pinned to a type with setType; when
 * the configuration does not infer types every column is a string.
 */
public class TypeTracker {
	private final TypeConfig config;
	private final Hashtable<String, ValueTypeDetector> columns = new Hashtable<String, ValueTypeDetector>();

	public TypeTracker() {
		this(TypeConfig.createDefault());
	}

	public TypeTracker(TypeConfig config) {
		this.config = config;
	}

	private ValueTypeDetector detector(String column) {
		ValueTypeDetector d = columns.get(column);
		if (d == null) {
			d = new ValueTypeDetector(column, config);
			if (!config.inferTypes) {
				d.setTypeName("string");
			}
			columns.put(column, d);
		}
		return d;
	}

	/** Narrows the column's type by the value and returns the type so far (see getType). */
	public String inferType(String column, String value) {
		detector(column).detectType(value);
		return getType(column);
	}

	public String detectType(String column, String value) {
		return inferType(column, value);
	}

	public void addSample(String column, String value) {
		inferType(column, value);
	}

	public void track(String column, String value) {
		inferType(column, value);
	}

	/** Pins the column to the type; "string" stops any further narrowing. */
	public void setType(String column, String type) {
		detector(column).setTypeName(type);
	}

	/** The column's type so far ("unknown" until it has a non-empty value, "string" once nothing narrower fits). */
	public String getType(String column) {
		return detector(column).getType();
	}

	/** The column's size: the width of its type, raised to its longest value. */
	public int getSize(String column) {
		return detector(column).getLength();
	}
}
