package LorbeVel;

/**
 * A name with the values given after it, such as a SQL type and its arguments: DECIMAL(10,2) is
 * DECIMAL with 10 and 2.
 */
class NamedValues {
	private final String name;
	private final String[] values;

	NamedValues(String name, String[] values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return this.name;
	}

	public String[] getValues() {
		return this.values;
	}
}
