package LorbeVel;

/**
 * Callback for row events.
 */
public interface RowEventListener
{
	/**
	 * Called for each row event.
	 * @param  type      The type of event
	 * @param  rowIndex  The row identifier
	 * @param  message   The event message
	 * @param  isDML     The DML flag of the event
	 */
	public void onRecord(String type, int rowIndex, String message, boolean isDML);

}
