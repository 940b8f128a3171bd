package LorbeVel;

/**
 * A write to an item that was handed out read-only.
 */
class ReadOnlyItemException extends ODataException {
	ReadOnlyItemException() {
		super("rsb:item", "The item is read-only and can not be changed.");
	}
}
