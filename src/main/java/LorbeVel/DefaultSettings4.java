package LorbeVel;

/**
 * Sets maximum, middle and minimum key lengths to 256, 168 and 128.
 */
public class DefaultSettings4
	extends KeyLengthSettings
{
	public DefaultSettings4( )
	{
		maxKeyLength = 256;
		midKeyLength = 168;
		minKeyLength = 128;
	}


}
