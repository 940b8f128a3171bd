package LorbeVel;

/**
 * One name=value part of a connection string.
 */
class ConnectionProperty
{
	final String name;
	final String value;

	ConnectionProperty(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	String getValue()
	{
		return value;
	}
}
