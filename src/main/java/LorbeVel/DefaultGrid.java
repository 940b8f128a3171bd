package LorbeVel;

/**
 * Grid value set up with type 2, flag false and indent 3.
 */
class DefaultGrid
	extends TypedValue2
{
	public DefaultGrid()
	{
		setTypeWithFlag(2, 2, false);
		indent = 3;
	}
}
