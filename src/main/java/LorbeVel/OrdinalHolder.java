package LorbeVel;

/**
 * Holds an int value that stays -1 until set.
 */
abstract class OrdinalHolder
{
	protected int value = -1;


	public void setValue( int iValue )
	{
		this.value = iValue;
	}


}
