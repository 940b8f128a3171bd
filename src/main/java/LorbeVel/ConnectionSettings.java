package LorbeVel;

class ConnectionSettings extends BaseStats
{
    /**
     * Create an instance with its default value and tag.
     */
    public ConnectionSettings()
    {
		super();

		// A new instance starts with the value 23 and tag 192.
		setValue(fromLong(23L));
		setTag(192);
    }

    public ResultItem createResult()
    {
		return ResultItem.of(getElement(0));
    }
}
