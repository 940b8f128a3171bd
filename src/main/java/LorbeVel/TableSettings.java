package LorbeVel;

class TableSettings extends TypedValue2
{
	public TableSettings()
	{
		// Fixes the value type at creation; indent 3 is the default for these settings.
		setTypeWithFlag(27, 4, false);
		indent = 3;
	}
}
