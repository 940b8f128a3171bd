package LorbeVel;

/**
 * One configuration setting given to a component as text: "Name" asks for the current value, and
 * "Name=Value" sets it. A name may carry an index, as "Name[2]".
 */
public class ParameterToken {
	private final String name;
	private final String indexText;
	private final String value;

	/** Parses "Name", "Name=Value", "Name[index]" or "Name[index]=Value". */
	public ParameterToken(String setting) {
		String s = setting == null ? "" : setting;
		int eq = s.indexOf('=');
		String n = (eq < 0 ? s : s.substring(0, eq)).trim();
		this.value = eq < 0 ? null : s.substring(eq + 1);
		int open = n.indexOf('[');
		if (open > 0 && n.endsWith("]")) {
			this.indexText = n.substring(open + 1, n.length() - 1).trim();
			n = n.substring(0, open).trim();
		} else {
			this.indexText = null;
		}
		this.name = n;
	}

	public String getName() {
		return name;
	}

	/** Whether the setting names name (case is ignored). */
	public boolean nameEquals(String other) {
		return name.equalsIgnoreCase(other);
	}

	public boolean is(String other) {
		return nameEquals(other);
	}

	public boolean matches(String other) {
		return nameEquals(other);
	}

	public boolean hasName(String other) {
		return nameEquals(other);
	}

	public boolean isNamed(String other) {
		return nameEquals(other);
	}

	/** Whether no value was given, so the current value is asked for. */
	public boolean isValueless() {
		return value == null;
	}

	public boolean isQuery() {
		return isValueless();
	}

	public boolean isGet() {
		return isValueless();
	}

	public boolean isGetter() {
		return isValueless();
	}

	/** The text in the brackets after the name, or null. */
	public String getIndexText() {
		return indexText;
	}

	/** The number in the brackets after the name, or -1 when there is none. */
	public int getIndex() {
		return StringUtils.toInt(indexText, -1);
	}

	/** The value as given (empty when none was given). */
	public String getRawValue() {
		return value == null ? "" : value;
	}

	public String getValue() {
		return getRawValue();
	}

	public String getString() {
		return getRawValue();
	}

	public String stringValue() {
		return getRawValue();
	}

	public String getText() {
		return getRawValue();
	}

	public String getTrimmedValue() {
		return getRawValue().trim();
	}

	/** The value as a flag: true/false, yes/no, on/off or 1/0; throws ParseException for anything else. */
	public boolean asBoolean() {
		String v = getTrimmedValue();
		if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1")) {
			return true;
		}
		if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off") || v.equals("0")) {
			return false;
		}
		throw invalid();
	}

	public boolean boolValue() {
		return asBoolean();
	}

	public boolean getBoolean() {
		return asBoolean();
	}

	public boolean booleanValue() {
		return asBoolean();
	}

	public boolean getBool() {
		return asBoolean();
	}

	public boolean getBooleanValue() {
		return asBoolean();
	}

	/** The value as a whole number; throws ParseException when it is not one. */
	public long asLong() {
		try {
			return Long.parseLong(getTrimmedValue());
		} catch (NumberFormatException ex) {
			throw invalid();
		}
	}

	public int asInt() {
		long v = asLong();
		if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
			throw invalid();
		}
		return (int) v;
	}

	public int getInt() {
		return asInt();
	}

	public int getIntValue() {
		return asInt();
	}

	public int intValue() {
		return asInt();
	}

	private ParseException invalid() {
		return new ParseException(0, "Invalid value for property " + name + ": " + getRawValue());
	}

	@Override
	public String toString() {
		return (indexText == null ? name : name + "[" + indexText + "]") + (value == null ? "" : "=" + value);
	}
}
