package LorbeVel;

/**
 * Told of each entry added to a registry after it (see NameRegistry).
 */
interface EntryListener {
	void entryAdded(String name, Object value);
}
