package LorbeVel;

import java.io.IOException;

/**
 * Thrown when compressed data is found to be corrupt.
 */
class CorruptedInputException extends IOException {
	private static final long serialVersionUID = 1L;

	CorruptedInputException() {
		super("Compressed data is corrupt");
	}
}
