package LorbeVel;

public interface CopyableObject
{
	/**
	 * Returns a copy of this object.
	 */
	Object clone();
}
