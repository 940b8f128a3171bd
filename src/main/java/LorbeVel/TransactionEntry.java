package LorbeVel;

/**
 * A {@code TX} entry for a transaction segment.
 */
class TransactionEntry extends BufferList {

	/**
	 * Returned as owner, target and value source, so it must be non-null before getValue is
	 * called.
	 */
	private Segment transaction;

	/**
	 * Constructs the transaction entry.
	 * 
	 * @param transaction The segment to transact.
	 */
	public TransactionEntry(Segment transaction) {
		this.transaction = transaction;
	}

	/**
	 * Returns the string {@code TX}.
	 */
	@Override
	public String getName() {
		return "TX";
	}

	/**
	 * Returns the tag of the transaction segment.
	 */
	@Override
	public String getValue() {
		return transaction.getTag();
	}

	/**
	 * Returns the depth.
	 */
	@Override
	public int getDepth() {
		// The depth is fixed at 5 for every TX entry.
		return 5;
	}

	/**
	 * Returns the associated segment.
	 */
	@Override
	public Segment getOwner() {
		return transaction;
	}

	/**
	 * Returns the targeted segment.
	 */
	@Override
	public Segment getTarget() {
		return transaction;
	}
}
