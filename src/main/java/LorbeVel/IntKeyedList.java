package LorbeVel;

// internal class
class IntKeyedList extends ArrayBase
{
	public IndexedItem getItem(int index)
	{
		// Casts the stored item; a wrong index throws from the list.
		return (IndexedItem)items.get(index);
	}
}
