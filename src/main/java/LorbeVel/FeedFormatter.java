package LorbeVel;

/**
 * Formats the items of a feed into one text: the first item with the formatter's parameters, each
 * further item in turn, and finally the closing text.
 */
public interface FeedFormatter
{
    String formatFirst(FeedItemWrapper item, String[] parameters) throws Exception;

    String formatNext(FeedItemWrapper item) throws Exception;

    String finish() throws Exception;
}
