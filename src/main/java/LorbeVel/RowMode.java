package LorbeVel;

/**
 * The kind of a join between two sources.
 */
public enum RowMode {
	NONE,
	INNER,
	LEFT,
	RIGHT,
	FULL,
	CROSS,
	NATURAL,
	COMMA,
	LEFT_SEMI
}
