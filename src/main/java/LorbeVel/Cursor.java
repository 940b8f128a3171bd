package LorbeVel;

import java.util.Hashtable;
import java.util.List;

/**
 * The outcome of checking how much of a query a source can run itself: the completion status,
 * the query objects it cannot handle (in a flat list and by clause) and extra values.
 */
public interface Cursor {
	CompletionStatus getState();

	List<Object> getItems();

	Hashtable<Object, Object> getValues();

	Hashtable<ClauseType, List<Object>> getClauses();

	default CompletionStatus getStatus() {
		return getState();
	}

	default List<Object> getElements() {
		return getItems();
	}

	default List<Object> getColumns() {
		return getItems();
	}

	default Hashtable<Object, Object> getPredicates() {
		return getValues();
	}

	default Hashtable<Object, Object> getExtra() {
		return getValues();
	}

	default Hashtable<ClauseType, List<Object>> getClauseLists() {
		return getClauses();
	}

	default Hashtable<ClauseType, List<Object>> getColumnsByClause() {
		return getClauses();
	}

	default Hashtable<ClauseType, List<Object>> getElementsByRank() {
		return getClauses();
	}
}
