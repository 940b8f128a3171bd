package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * One command-line option: its short and long names, how many arguments it takes and the values
 * given for it.
 */
public class CliOption {
	private final String shortName;
	private final String description;
	private String longName;
	private boolean optional;
	private boolean required;
	/** The number of arguments; -1 when not set. */
	private int argCount = -1;
	private String argName;
	private final List<String> values = new ArrayList<String>();

	public CliOption(String shortName, String description) {
		this.shortName = shortName;
		this.description = description;
	}

	public String getShortName() {
		return shortName;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setArgCount(int argCount) {
		this.argCount = argCount;
	}

	public void setArgName(String argName) {
		this.argName = argName;
	}

	/** The values given for the option, in order. */
	public List<String> getValues() {
		return values;
	}

	public void addValue(String value) {
		values.add(value);
	}
}
