package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Hands out the evaluation of a query held in a cursor: each run gives a copy of it, so a caller
 * that reclassifies the items of its copy (as {@link QueryPushdown} does) leaves the held one as it
 * was for the next run.
 */
class QueryCursorManager {
	private final Cursor inner;

	QueryCursorManager(Cursor inner) {
		this.inner = inner;
	}

	/** The held evaluation of the query, as a copy of its own. */
	Cursor run(ResultHandle query) {
		EmptyCursor copy = new EmptyCursor(inner.getState());
		if (inner.getItems() != null)
			copy.setItems(new ArrayList<Object>(inner.getItems()));
		if (inner.getValues() != null)
			copy.setExtra(new Hashtable<Object, Object>(inner.getValues()));
		if (inner.getClauses() != null) {
			Hashtable<ClauseType, List<Object>> clauses = new Hashtable<ClauseType, List<Object>>();
			for (ClauseType type : inner.getClauses().keySet())
				clauses.put(type, new ArrayList<Object>(inner.getClauses().get(type)));
			copy.setClauses(clauses);
		}
		return copy;
	}
}
