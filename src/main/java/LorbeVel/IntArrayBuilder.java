package LorbeVel;

/**
 * The outcome of writing rows in batches: the number of rows affected so far and the first error met.
 */
class IntArrayBuilder {
	/** Number of rows affected. */
	int length;
	/** The first error, or null. */
	Exception error;

	IntArrayBuilder() {
	}

	/** Adds the rows of another outcome; its error is kept when this one has none. */
	void append(IntArrayBuilder other) {
		if (other == null) {
			return;
		}
		this.length += other.length;
		if (this.error == null) {
			this.error = other.error;
		}
	}
}
