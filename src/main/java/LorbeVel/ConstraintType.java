package LorbeVel;

/**
 * The kind of a table constraint as ALTER TABLE ... ADD [CONSTRAINT name] gives it (see
 * PostgreSqlDialect.transformFrom); SessionContext holds it with the constraint's columns.
 */
public enum ConstraintType {
	PRIMARY_KEY,
	UNIQUE,
	CHECK,
	FOREIGN_KEY
}
