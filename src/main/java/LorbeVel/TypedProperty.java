package LorbeVel;

/**
 * Name/value pair with an optional type, all empty strings by default.
 */
public class TypedProperty extends AddressBase {

	private String name = "";
	private String value = "";
	private String type = "";

	public TypedProperty() {
	}

	public TypedProperty(String varName,
			String varValue) {
		this(varName, varValue, "");
	}

	public TypedProperty(String varName,
			String varValue, String varType) {
		name = varName;
		value = varValue;
		type = varType;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{[");
		sb.append(type);
		sb.append("]");
		sb.append(name);
		sb.append("=");
		sb.append(value);
		sb.append("}");
		return sb.toString();
	}

}
