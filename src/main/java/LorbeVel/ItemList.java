package LorbeVel;

class ItemList extends ListBase {
	/**
	 * Casts without a check; a non-Item entry throws ClassCastException and a bad index throws.
	 */
	public Item getItem(int index) {
		return (Item)items.get(index);
	}
}
