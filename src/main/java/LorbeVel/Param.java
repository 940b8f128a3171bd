package LorbeVel;

import java.sql.Types;

/**
 * A named statement parameter: JDBC type, direction (1 in, 2 out, 3 in/out) and value.
 */
public class Param {
	private String name;
	private int dataType;
	private int direction;
	private Object value;
	private DateTimeFormats dateFormats;

	public Param(String name, Object value) {
		this(name, Types.VARCHAR, value);
	}

	public Param(String name, int dataType, Object value) {
		this(name, dataType, 1, value);
	}

	public Param(String name, int dataType, int direction, Object value) {
		this.name = name;
		this.dataType = dataType;
		this.direction = direction;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDataType() {
		return this.dataType;
	}

	public int getType() {
		return getDataType();
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	/** 1 for input, 2 for output, 3 for input/output. */
	public int getDirection() {
		return this.direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public Object getValue() {
		return this.value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** The patterns getStringValue writes Date and Calendar values in. */
	public void setDateFormats(DateTimeFormats dateFormats) {
		this.dateFormats = dateFormats;
	}

	/** The value as text; null for a null value. */
	public String getStringValue() {
		String text = this.dateFormats == null ? null : this.dateFormats.format(this.value, this.dataType);
		if (text != null)
			return text;
		return this.value == null ? null : this.value.toString();
	}

	public String getText() {
		return getStringValue();
	}
}
