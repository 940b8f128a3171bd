package LorbeVel;

/**
 * Base of the typed value lists (IntegerList, LongList, ItemList): ArrayBase plus bulk add.
 */
abstract class ListBase extends ArrayBase
{
	/**
	 * Appends every item of the other list.
	 */
	public void addAll(ListBase other)
	{
		if (other != null)
			this.items.addAll(other.items);
	}

	public boolean isEmpty()
	{
		return this.items.isEmpty();
	}
}
