package LorbeVel;

/**
 * A feed format of one's own, loaded by name for a feed format the driver does not know: it turns
 * each item of the feed into text, and gives the text that closes the feed.
 */
public interface CustomFormatter {

	/** The text of one item; null or "" writes nothing. */
	String formatItem(Parameters item) throws ODataException;

	/** The text written once the feed is complete, given the feed's header item. */
	String formatEnd(Parameters header, Parameters settings) throws ODataException;
}
