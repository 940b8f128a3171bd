package LorbeVel;

/**
 * A partition named in TRUNCATE ... WITH (PARTITIONS (...)): one partition, or the range of
 * partitions from one to another (both included).
 */
class PartitionRange {
	private final String from;

	private final String to;

	/** A single partition. */
	PartitionRange(String partition) {
		this(partition, partition);
	}

	PartitionRange(String from, String to) {
		this.from = from;
		this.to = to;
	}

	String getFrom() {
		return this.from;
	}

	String getTo() {
		return this.to;
	}
}
