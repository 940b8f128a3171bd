package LorbeVel;

/**
 * Chooses the table sources of a statement that a collector takes, and the form it takes them in.
 */
interface TableFilter {
	/** Whether the table source of the given kind is taken. */
	boolean accepts(Expression table, TableSourceKind kind);

	/** The form in which a taken table source is kept. */
	Expression resolve(Expression table, TableSourceKind kind);

	/** Whether the tables inside the source (a nested query or join) are looked at too. */
	boolean searchesInside(Expression table, TableSourceKind kind);
}
