package LorbeVel;

/**
 * The outcome of a bulk transfer: the number of rows written.
 */
public class Result {
	public int length;
}
