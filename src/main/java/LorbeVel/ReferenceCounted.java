package LorbeVel;

/**
 * An object shared by several users, counting how many hold it (ReferenceCache drops it when the
 * count falls to zero).
 */
abstract class ReferenceCounted
{
	private int count;

	/** Takes one more reference. */
	public synchronized int acquire()
	{
		return ++count;
	}

	/** Gives one reference back; returns the references left. */
	public synchronized int release()
	{
		if (count > 0)
			count--;
		return count;
	}
}
