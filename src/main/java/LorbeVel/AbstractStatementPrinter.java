package LorbeVel;

/**
 * Prints a parsed statement back as SQL text for a dialect; a printer handles the statement types
 * its dialect writes in its own way.
 */
abstract class AbstractStatementPrinter {
	protected AbstractDatabaseCatalog statement;

	/** The SQL context of the statement, which decides how values are escaped. */
	protected BaseSqlTransformer context;

	public void setStatement(AbstractDatabaseCatalog statement) {
		this.statement = statement;
		this.context = statement == null ? null : statement.getContext();
	}

	/** The SQL text of the statement. */
	public abstract String build() throws Exception;
}
