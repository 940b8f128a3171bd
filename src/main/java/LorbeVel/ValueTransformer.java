package LorbeVel;

/**
 * A transformation applied to values; the identity default passes them unchanged.
 */
interface ValueTransformer {
	default Object transform(Object input, Context2 context) throws Exception {
		return input;
	}
}
