package LorbeVel;

/**
 * Holds two integers set once at construction.
 */
class IntPair
{
	private int first = 0;

	private int second = 0;


	IntPair(int first, int second)
	{
		this.first = first;
		this.second = second;
	}
}
