package LorbeVel;

/**
 * Receives the items a JsonStreamMapper reads, one at a time; the item is the row of the
 * mapper's context (ConfigSession.getItem).
 */
interface ItemHandler {
	void handleItem(ConfigSession node) throws ODataException;
}
