package LorbeVel;

/**
 * Holds a pair of objects together with a tag.
 * 
 */
class TaggedPair2 extends Pair2 {
	/**
	 * Kept along with the pair; this type offers no getter for it.
	 */
	private FileTransferHandler tag;

	/**
	 * Creates and initializes the object with <code>first</code> and
	 * <code>second</code>.
	 */
	public TaggedPair2(Object first, Object second, FileTransferHandler tag) {
		super(first, second);
		this.tag = tag;
	}
}
