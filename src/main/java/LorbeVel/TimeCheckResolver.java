package LorbeVel;

/**
 * Finds the time-check columns of a service's entity types. The metadata parser asks it about
 * each property when one is set in the connection's configuration under TIMECHECKCOLUMNRESOLVER.
 */
public interface TimeCheckResolver {
	/** The time-check column the property is, or null when it is none. */
	TimeCheckColumn resolve(ItemNameComparator property);
}
