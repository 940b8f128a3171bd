package LorbeVel;

/**
 * Supported SQL dialects.
 */
public enum DatabaseDialect
{
	MySQL,
	TDS,
	PgSQL
}
