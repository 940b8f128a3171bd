package LorbeVel;

/**
 * The component behind provider 2 of a FileTransferHandler: an HttpComponent made with its
 * listener and config, which also keeps the handler it works for.
 */
class TaggedPair2 extends HttpComponent {
	/**
	 * Kept along with the pair; this type offers no getter for it.
	 */
	private FileTransferHandler tag;

	/**
	 * Creates the component with its listener (<code>first</code>) and config
	 * (<code>second</code>).
	 */
	public TaggedPair2(Object first, Object second, FileTransferHandler tag) {
		super(first, second);
		this.tag = tag;
	}
}
