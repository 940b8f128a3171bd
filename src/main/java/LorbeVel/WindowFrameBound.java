package LorbeVel;

/**
 * Bound of a window frame.
 */

public enum WindowFrameBound {
	/**
	 * The SQL frame bounds: unbounded, current row, or n preceding/following.
	 */
	UNBOUNDED_PRECEDING,
    UNBOUNDED_FOLLOWING,		
    CURRENT_ROW,		
    PRECEDING,		
    FOLLOWING
}
