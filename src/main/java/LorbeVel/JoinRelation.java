package LorbeVel;

/**
 * How the value pairs of a join are pushed to the source (see QueryPushdown.resolve): supported
 * when the source takes WHERE criteria, then as IN conditions of at most getBatchSize rows each
 * (-1: one condition for all rows).
 */
class JoinRelation implements InSpec {
	private final boolean supported;
	private final int batchSize;

	JoinRelation(boolean supported, int batchSize) {
		this.supported = supported;
		this.batchSize = batchSize > 0 ? batchSize : -1;
	}

	boolean isSupported() {
		return supported;
	}

	/** The right side values of a join may repeat. */
	@Override
	public boolean isUnique() {
		return false;
	}

	@Override
	public boolean isBatched() {
		return true;
	}

	@Override
	public int getBatchSize() {
		return batchSize;
	}
}
