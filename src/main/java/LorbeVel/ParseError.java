package LorbeVel;

/**
 * Error in an expression, with the 1-based position in the text where it was found (0 when unknown).
 */
class ParseError extends Exception {
	private final int position;

	ParseError(String message, int position) {
		super(message);
		this.position = position;
	}

	ParseError(String message) {
		this(message, 0);
	}

	int getPosition() {
		return position;
	}
}
