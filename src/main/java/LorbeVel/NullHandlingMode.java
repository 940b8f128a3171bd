package LorbeVel;

/**
 * <p>The {@code NullHandlingMode} defines how null results of aggregation operations are represented in the result set.</p>
 */

public enum NullHandlingMode 
{

	/**
	 * <p>Replace any {@code null} value of aggregation result with <strong>an empty string</strong>.</p>
	 */
	EMPTY_STRING, 
	
	/**
	 * <p>Replace any {@code null} value of aggregation result with <strong>an aggregate which is empty</strong>.</p>
	 */
	EMPTY_AGGREGATE, 
	
	/**
	 * <p>Preserve any {@code null} value of aggregation result.</p>
	 */
	NULL
}
