package LorbeVel;

class LongList extends ListBase {
	public long getLong(int index) {
		// Each item must be a Long. Any other type throws ClassCastException, and null throws
		// NullPointerException.
		return ((Long) this.items.get(index)).longValue();
	}
}
