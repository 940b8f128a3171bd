package LorbeVel;

import java.util.HashMap;

/**
 * Holds a name, a flag, a value and attributes for an element.
 */
class NamedValue
{
	private String name;
	private boolean flag;
	private String value;

	private HashMap<String, String> attributes;


	public String getValueOrEmpty()
	{
		// A null value is returned as an empty string.
		return this.value == null ? "" : this.value;
	}

	public HashMap<String, String> getAttributes()
	{
		return attributes;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isFlag()
	{
		return flag;
	}

	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}

	public NamedValue(String value, HashMap<String, String> attributes)
	{
		this.value = value;
		this.attributes = attributes;
		// The name starts as an empty string rather than null.
		this.name = "";
	}
}
