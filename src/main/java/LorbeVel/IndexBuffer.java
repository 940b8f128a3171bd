package LorbeVel;

public final class IndexBuffer
{
	/**
	 * Parallel arrays: keys[i] pairs with values[i]; count holds how many slots are in use, up to
	 * the capacity.
	 */
	public final int[] keys;
	public final int[] values;
	public int count;

	IndexBuffer(int capacity)
	{
		count = 0;
		keys = new int[capacity];
		values = new int[capacity];
	}
}
