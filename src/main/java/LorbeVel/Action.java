package LorbeVel;

/**
 * Kind of operation a statement performs.
 */
enum Action {
	UNKNOWN,
	SELECT,
	INSERT,
	UPDATE,
	DELETE,
	UPSERT,
	MERGE,
	GETDELETED,
	EXEC,
	CALL
}
