package LorbeVel;

/**
 * A setting the LZMA2 CompressionEncoder cannot take.
 */
class EncoderException extends Exception {
	EncoderException(String message) {
		super(message);
	}
}
