package LorbeVel;

/**
 * Base of the resolvers: the mode a resolver was made with.
 */
abstract class ResolverBase {
	/** The mode of a resolver made without one of its own. */
	static final int DEFAULT_MODE = 0;

	protected final int mode;

	ResolverBase(int mode) {
		this.mode = mode;
	}
}
