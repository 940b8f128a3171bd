package LorbeVel;

/**
 * The operator of a set operation of two queries; its name with '_' read as a blank is the SQL
 * of it.
 */
public enum SetOperator {
	UNION,
	UNION_ALL,
	INTERSECT,
	EXCEPT
}
