package LorbeVel;

/**
 * The feed formatter used when a script names none: every item of the feed is written in its own
 * text form (a table of its values), one after another, with no closing text.
 */
class DefaultFeedFormatter implements FeedFormatter
{
    @Override
    public String formatFirst(FeedItemWrapper item, String[] parameters) throws Exception
    {
        return formatNext(item);
    }

    @Override
    public String formatNext(FeedItemWrapper item) throws Exception
    {
        return item == null ? "" : item.toString();
    }

    @Override
    public String finish() throws Exception
    {
        return "";
    }
}
