package LorbeVel;

/**
 * The kind of a WHEN branch of a MERGE statement.
 */
public enum MergeActionType {
	MERGE_UPDATE,
	MERGE_INSERT,
	MERGE_DELETE
}
