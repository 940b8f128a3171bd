package LorbeVel;

// internal class
class IntKeyedList extends ArrayBase
{
	public BindPair getItem(int index)
	{
		// Casts the stored item; a wrong index throws from the list.
		return (BindPair)items.get(index);
	}
}
