package LorbeVel;

/**
 * An event waiting in the driver's event queue: the name of the script event to run, the items
 * handed to it (input, row and settings), the visitor of its output and the environment it runs
 * in (null for the driver's own).
 */
class EventRecord {
	final String eventName;
	final AttributeItem firstItem;
	final TreeVisitor plainValue;
	final AttributeItem secondItem;
	final AttributeItem thirdItem;
	EnvironmentSettings target;

	EventRecord(String eventName, AttributeItem firstItem, TreeVisitor plainValue, AttributeItem secondItem,
			AttributeItem thirdItem) {
		this.eventName = eventName;
		this.firstItem = firstItem;
		this.plainValue = plainValue;
		this.secondItem = secondItem;
		this.thirdItem = thirdItem;
	}
}
