package LorbeVel;

/**
 * Where a table name stands in a statement, for the table-name transformers: a part of a join, or
 * a table-valued function.
 */
enum FieldFlag {
	JoinPart,
	TVF
}
