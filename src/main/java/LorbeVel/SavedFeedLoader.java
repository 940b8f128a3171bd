package LorbeVel;

import java.util.Vector;

/**
 * Loads a saved feed from the memory or disk cache and writes its entries
 * to the provided execution context.
 */
public class SavedFeedLoader implements RowListener
{
	// Saved prefix.
	private String prefix = "";

	// Base saved feed URL.
	private String baseUrl = "";

	// Feed URL.
	private String feedUrl;

	public SavedFeedLoader(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	@Override
	public void handle(CallContext2 context, boolean complete) throws ODataException
	{
		// The prefix is always empty here, so the URL is the base URL.
		feedUrl = this.baseUrl + this.prefix;

		Vector cache = null;
		String path = "";
		int cacheMode = 0;

		// Depending on the URL type get the cache from memory or read it from disk.
		if (feedUrl.indexOf("rsbcache://local/mem/") != -1)
		{
			cache = (Vector)context.savedFeeds.get(feedUrl);
		}
		else if (feedUrl.indexOf("rsbcache://local/disk/") != -1)
		{
			// The text after the disk prefix is used as the cache file path.
			path = feedUrl.substring("rsbcache://local/disk/".length());
			cacheMode = CachedFeed.CACHE_MODE_FILE;

			// Create and refresh the cached feed.
			CachedFeed cachedFeed = new CachedFeed((String)context.pathStack.peek(), ItemUtils.resolvePath(path));
			cachedFeed.cacheFile = ItemUtils.resolvePath(path);
			cachedFeed.cacheMode = cacheMode;
			cachedFeed.mode = CachedFeed.CACHE_MODE_REFRESH;
			// The file is reread on each call because of the refresh mode.
			cachedFeed.refresh(context);

			cache = cachedFeed.getItems();
		}
		else
		{
			// Incorrect syntax.
			throw new ODataException("rsb:saved_feed", "The URL specified '" + feedUrl + "', is not a valid RSSBus saved feed URL.");
		}

		// Was a valid feed found.
		if (cache != null)
		{
			if (cache.size() > 0)
			{
				AttributeItem root = context.getHeaderElement();
				AttributeItem child = context.getItemElement();

				// The first cached element fills the header, and each later one becomes a row.
				root.mergeFrom((AttributeItem)cache.get(0), true);

				// The first entry goes to the header; the others are written as rows.
				for (int d=1;d<cache.size();d++)
				{
					AttributeItem entry = (AttributeItem)cache.get(d);

					// The item element is reset for each entry, so fields from the previous row do
					// not carry over.
					child.restrictTo("*");
					child.mergeFrom(entry, true);

					// Write the row to the given execution context.
					context.writeItem(child);
				}
			}
		}
		else
		{
			// A missing memory feed is an error, while an empty one writes nothing.
			throw new ODataException("rsb:saved_feed", "The feed '" + feedUrl + "' is not one of the saved feeds.");
		}
	}
}
