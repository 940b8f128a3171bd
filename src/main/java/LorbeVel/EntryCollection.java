package LorbeVel;

import java.util.List;

/**
 * The column nodes of a query that share one source.
 */
interface EntryCollection {
	List<Expression3> getEntries();

	void addEntry(Expression3 item);
}
