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

    public RejectError createResult()
    {
		return RejectError.from(getElement(0));
    }
}
