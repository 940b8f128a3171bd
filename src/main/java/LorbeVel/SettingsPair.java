package LorbeVel;

public class SettingsPair extends AddressBase
{
	private TextBuffer3 first = new TextBuffer3();
	private TextBuffer3 second = new TextBuffer3();
	private int level = 2;

	public String getFirst()
	{
		return first.getText();
	}
	public void setFirst(String value)
	{
		this.first.setText(value);
	}

	public String getSecond()
	{
		return second.getText();
	}
	public void setSecond(String value)
	{
		this.second.setText(value);
	}

	/**
	 * Level of this pair; defaults to 2.
	 */	
	public int getLevel()
	{
		return this.level;
	}
	public void setLevel(int value)
	{
		this.level = value;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// This is a shallow clone, so the clone shares the same text buffers as the original.
		return super.clone();
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof SettingsPair)
		{
			SettingsPair pair = (SettingsPair)o;
			// Pairs are equal when both texts and the level match; other objects fall back to the
			// base equality.
			return pair.first.contentEquals(this.first.getContent())
				&& pair.second.contentEquals(this.second.getContent())
				&& pair.level == this.level;
		}
		return super.equals(o);
	}
}
