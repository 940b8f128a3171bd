package LorbeVel;

class IntegerList extends ListBase
{
	public int get(int i)
	{
		return ((Integer)items.get(i)).intValue();
	}

	/**
	 * Linear scan over all items; O(n) for each call.
	 */
	public boolean contains(int n)
	{
		for (int i = 0; i < size(); i++)
		{
			if (get(i) == n)
				return true;
		}
		return false;
	}

}
