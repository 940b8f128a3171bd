package LorbeVel;

/**
 * The largest, middle and smallest key lengths, in bits, that subclasses set.
 */
public abstract class KeyLengthSettings {
	protected int maxKeyLength;
	protected int midKeyLength;
	protected int minKeyLength;
}
