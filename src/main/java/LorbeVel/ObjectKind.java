package LorbeVel;

/**
 * The kinds of object a CREATE or DROP statement names.
 */
enum ObjectKind {
	TABLE,
	FUNCTION,
	PROCEDURE,
	DATABASE,
	USER
}
