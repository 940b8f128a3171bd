package LorbeVel;

/**
 * Told by a paged cursor each time it is about to pull the next item from its page source, so it
 * can look at the cursor (for example to publish the token of the next page) before the item is
 * read.
 */
public interface FetchListener
{
    void onFetch(Object cursor) throws Exception;
}
