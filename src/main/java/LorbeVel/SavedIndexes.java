package LorbeVel;

import java.util.Hashtable;

/**
 * The generated row id state of a paged query, kept in the query's state store between pages:
 * the XML writer's counters, or the JSON handler's indexes by path.
 */
class SavedIndexes implements RegistryEntry {
	RowCounters counters;
	Hashtable indexes;

	/** Nothing to release: the state is plain values. */
	@Override
	public void release() {
	}
}
