package LorbeVel;

/**
 * Field 0 holds the value, field 1 the flag and field 2 the detail. getValue passes 0 as the
 * default.
 */
class PackedRecord extends BaseStats
{
	public long getValue()
	{
		return readLong(this.getField(0), (long)0);
	}

	public RejectError getDetail() 
	{
		return RejectError.from(getField(2));
	}

	public void setValue(long x)
	{
		setField(longField(x), 0);
	}

	public void setFlag(boolean flag)
	{
		setField(booleanField(flag), 1);
	}

	public PackedRecord()
	{
		this.setType(typeField((long)22));
		this.setFlags(192);
	}
}
