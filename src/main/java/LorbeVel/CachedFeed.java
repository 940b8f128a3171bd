package LorbeVel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * Collects feed items as a tree visitor and keeps them in a cache file, merging newly fetched
 * items with cached ones according to the mode.
 */
public class CachedFeed implements TreeVisitor{

	/**
	 * CACHE_MODE_FILE and CACHE_MODE_NONE share the value 1, so comparisons against either
	 * constant match the same modes.
	 */
	public static int CACHE_MODE_FILE = 1;
	public static int CACHE_MODE_NONE = 1;
	public static int CACHE_MODE_REFRESH = 2;
	public static int CACHE_MODE_ALWAYS = 3;

	/**
	 * MODE_NONE (0) is the merge mode: update() fetches, reads the cache, then writes a merged
	 * list.
	 */
	public static int MODE_NONE = 0;
	public static int DEFAULT_MODE = MODE_NONE;

	public String lastModified = null;
	public String cacheFile = null;
	public int cacheMode = DEFAULT_MODE;

	public boolean matchLinks = false;

	private Vector items = new Vector();
	public int mode = CACHE_MODE_NONE;

	public AttributeItem feed = null;
	
	private Vector oldItems = new Vector();
	private ChunkHandler cacheStore = null;
        
        public int itemCount = 0;
        private String cachePath = "";
    public boolean appendUrlParams = false;
	
	public CachedFeed(String cacheName, String cachePath) throws ODataException{
            this.cachePath = cachePath;
            cacheStore = ItemUtils.openCache(cacheName, cachePath);
	}
	
	public CachedFeed(CallContext2 context, String cacheName, String cachePath) throws ODataException{
            this.cachePath = cachePath;
            cacheStore = ItemUtils.openCache(context, cacheName, cachePath);
	}
	
	public CachedFeed(CallContext2 context, String cacheName, Authenticator authHandler) throws ODataException {
		cacheStore = new OperationWrapper(authHandler);
	}

	/**
	 * Two items match by guid when both have one; links are compared only when guids are missing
	 * and matchLinks is set. Anything else counts as different.
	 */
	private boolean isSameItem(AttributeItem item1, AttributeItem item2, boolean matchLinks) {
		String guid1 = item1.getFirstValue("rss:guid", false);
		String guid2 = item2.getFirstValue("rss:guid", false);

		String link1 = item1.getFirstValue("rss:link", false);
		String link2 = item2.getFirstValue("rss:link", false);

		if ((guid1!=null)&&(guid2!=null))
			return guid1.equals(guid2);
		if ((link1!=null)&&(link2!=null)&&(matchLinks))
			return link1.equals(link2);

		return false;
	}

	@Override
	public void visit(CallContext2 callContext, AttributeItem item) throws ODataException {
		item = AttributeItem.deepCopy(item, false);
		items.addElement(item);
	}
	
	public Vector getItems() {
		return items;
	}

	/**
	 * Runs update() with an empty location item as the feed header.
	 */
	public void refresh(CallContext2 callContext) throws ODataException{
            update(callContext, new AttributeItem());
	}

	/**
	 * Element 0 of items is always the feed header (location) and the real items follow it; the
	 * write and merge steps depend on that layout.
	 */
	public void update(CallContext2 callContext, AttributeItem location) throws ODataException {
            // Modes 0, 1 and 3 fetch live data first; mode 2 only reads the cache.
            if ((mode == MODE_NONE) ||(mode == CACHE_MODE_NONE)||(mode == CACHE_MODE_ALWAYS)) {
                callContext.pushElement(new AttributeItem());
                callContext.setElement(location);
                try {
                    if (!appendUrlParams) {
                        callContext.beginElement(new AttributeItem());
                    }
                    callContext.setFeed(this);
                    
                    // Fills items through visit() while this object is set as the feed.
                    cacheStore.handle(callContext, false);

                    // In always-cache mode an empty fetch falls back to the cached copy instead of
                    // adding a header.
                    if ((this.mode == CACHE_MODE_ALWAYS) && (this.items.size()<=0)) {
                            readCache(callContext);
                    } else
                            this.items.insertElementAt(location, 0);
                } finally {
                    // The pops run even if the fetch throws, so the context is left balanced.
                    callContext.popElement();
                    callContext.popScope();
                    callContext.popRoot();
                    if (!appendUrlParams) {
                        callContext.endBlock();
                    }
                }
            } else
                if (this.mode ==CACHE_MODE_REFRESH) {
                    readCache(callContext);
                }

            Vector newItems = null;
            // Merge: oldItems holds the fetched list and newItems the cached list. Fetched items
            // missing from the cache are appended to items, and a tombstone carrying their guid or
            // link is added to newItems.
            if (this.mode == MODE_NONE) {
                oldItems = this.items;
                this.items = new Vector();

                readCache(callContext);

                newItems = this.items;
                this.items = new Vector();

                // Fails when the fetch produced nothing at all, because element 0 is read without
                // a size check.
                this.items.insertElementAt(oldItems.elementAt(0), 0);
                AttributeItem treatAs = new AttributeItem();
                treatAs.addAttribute("rss:treatas", "");
                if (newItems.size()>0)
                    newItems.remove(0);
                // The cached header is replaced with an item marked rss:treatas.
                newItems.insertElementAt(treatAs, 0);

                for (int i=1;i<oldItems.size();i++) {
                AttributeItem oldItem = (AttributeItem) oldItems.elementAt(i);
                int found = 0;

                // Searches forward from the same position first, then backward, so items that have
                // shifted by a few places are still matched quickly.
                for (int j=i;j<newItems.size();j++) {
                        AttributeItem newItem = (AttributeItem) newItems.elementAt(j);
                        if (isSameItem(oldItem, newItem, this.matchLinks)) {
                                found = 1;
                                break;
                        }
                }
                
                if (found==0)
                    for (int j=Math.min(i-1, newItems.size()-1);j>=1;j--) {
                        AttributeItem newItem = (AttributeItem) newItems.elementAt(j);
                        if (isSameItem(oldItem, newItem, this.matchLinks)) {
                                found = 1;
                                break;
                        }
                }

                if (found==0) {
                        this.items.add(oldItem);
                        AttributeItem deletedItem = new AttributeItem();
                        boolean addIndex = false;
                        if (oldItem.getValue("rss:guid")!=null) {
                                deletedItem.putAttribute("rss:guid", oldItem.getValue("rss:guid"));
                                addIndex = true;
                        }
                        if ((oldItem.getValue("rss:link")!=null)&&(this.matchLinks==true)) {
                                deletedItem.putAttribute("rss:link", oldItem.getValue("rss:link"));
                                addIndex = true;
                        }
                        // An item with neither a guid nor a usable link gets no tombstone, since
                        // it could never be matched.
                        if (addIndex==true)
                            newItems.add(deletedItem);
                }
            }
        }

        // In merge mode the cache receives the cached list plus tombstones, not the fetched items.
        if (this.cacheFile != null) {
            if ((this.mode == CACHE_MODE_NONE)||(this.mode == CACHE_MODE_ALWAYS)) {
                writeCache(callContext, this.items, this.cacheFile);
            } else if (this.mode == MODE_NONE) {
                writeCache(callContext, newItems, this.cacheFile);
            }
        }
        
        
    }
    
    /**
     * Adds "?" and the encoded params only when the query string is non-empty, e.g. "dir" becomes
     * "dir?a=1".
     */
    private String buildUrl(String url, AttributeItem params) {
        String finalUrl = url;

        //build querystring
        String qs = ItemUtils.encodeParams(params);
        if (!qs.equals("")) {
            finalUrl = finalUrl + "?" + qs;
        }
        
        return finalUrl;
    }
	
	/**
	 * Returns null for any out-of-range index instead of throwing.
	 */
	public AttributeItem getItem(int index){
		try{
		return (AttributeItem) this.items.elementAt(index);
			}
		catch(Exception ex){
			return null;
		}
		
	}
	public int getItemCount(){
		return this.items.size();
	}

	/**
	 * Makes sure the cache folder exists, then loads the cache file into items with a fresh header
	 * at index 0. Nothing is loaded unless cacheMode equals CACHE_MODE_FILE.
	 */
	private void readCache(CallContext2 callContext) throws ODataException {
            if (this.appendUrlParams) {
                String folder = buildUrl(this.cachePath, callContext.getLocation());
                ItemUtils.ensureDirectory(folder);
            } else {
                ItemUtils.ensureDirectory(cachePath);
            }
            
            if (this.cacheMode == this.CACHE_MODE_FILE) {
                if (this.cacheFile == null)
                    throw new ODataException("rsb:cache", "A file name should be specified to use feed caching.");

                File cacheFile = new File(this.cacheFile);
                // lastModified is set from the file's time only when the file exists.
                if ((this.cacheFile.length()>0)&&(cacheFile.exists())) {
                    this.lastModified = new Date(cacheFile.lastModified()).toGMTString();

                try {
                    //set up contexts to open cache
                    AttributeItem oldElement = callContext.getCurrentElement();

                    AttributeItem location = new AttributeItem();
                    callContext.setElement(location);
                    callContext.pushElement(oldElement);

                    callContext.setFeed(this);
                    
                    //open cache
                    String currentFile = this.cacheFile;
                    if (currentFile.indexOf("://") == -1) {
                        currentFile = "file://" + currentFile;
                    }
                    FileFeedListener reader = new FileFeedListener(currentFile);
                    reader.handle(callContext, false);
                    items.add(0, location);
                } finally {
                    // The pops run in reverse of the setup order.
                    callContext.popRoot();
                    callContext.popScope();
                    callContext.popElement();
                }
            }
        }
    }
	
	/**
	 * Writes items[0] as the feed header and the rest as entries. A null or empty list is skipped
	 * silently.
	 */
	public static void writeCache(CallContext2 callContext, Vector items, String fileName) throws ODataException {
            if ((items == null)||(items.size()==0))
                return;
            
            if (fileName == null)
                throw new ODataException("rsb:cache", "A file name should be specified to use feed caching.");

            AttributeItem attrFeed = (AttributeItem) items.elementAt(0);
            String currDate = (new Date()).toGMTString();
            
            OutputStream stream = null;
            RssWriter w = null;
            try {

                attrFeed.addAttribute("rsb:cached_date", ""+currDate);
                stream = (OutputStream) new FileOutputStream(fileName);
                w = new RssWriter();
                w.feed = attrFeed;
                w.output = stream;

                //Loop through all items
                AttributeItem item = null;
                for (int i=1; i<items.size(); i++) {
                    item = (AttributeItem) items.elementAt(i);
                    w.visit(null, item);
                }

            } catch (IOException e) {
                 throw new ODataException("rsb:cache", "Failed to cache the feed due to the following error. " + CodedException.messageOf(e));
            } catch (ODataException e) {
                if (w!=null)
                    w.writeError(null, e);
            } finally {
                if (w!=null)
                    w.writeFooter(null);
                if (stream != null)
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
            }
        }
    
}
