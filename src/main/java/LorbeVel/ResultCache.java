package LorbeVel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The &lt;cache&gt; element.
 */

public class ResultCache implements ThrowingConsumer 
{
	/**
	 * The element is recognised under any of these four names; feedName records which one was
	 * used, for error messages.
	 */
	static final ElementKey CACHE_TYPE = new ElementKey ("cache", "rsb:cache", "api:cache", "arc:cache");
	private String feedName = null;
	private CachingOutputStream writer = null;
	private String priority = "default";
	/**
	 * A value of -1 means no duration was given. The constructor rejects a file cache that has
	 * neither a duration nor a dependency.
	 */
	long duration = -1;
	private FormatParser fileExpr = null;
	private FormatParser dependencyExpr = null;
	private FormatParser recurseDepExpr = null;
	private FormatParser keyExpr = null;
	private FormatParser updateExpr = null;
	private String cachePath = null;
	private String tableName = null;
	private String cacheKey = null;

	public boolean useRss = true;

	private Element context;
	private boolean written = false;
	private int format = 0;
	private String sourcePath = null;

public ResultCache (Element e) throws ElementException 
{
	this.context = e;
	this.feedName = CACHE_TYPE.nameOf(context);
	sourcePath = context.script.path;

	// The parent is validated first so that its type can be checked before any of this element's
	// attributes are read.
	ElementValidator.validate(context.getParent());
	
	boolean validParent = ScriptBlock.SCRIPT_TYPE.matches(context.getParent().getType());
	if (!validParent)
		throw new ElementException (this.feedName, "Only results of a script can be cached, " + this.feedName + " cannot be a child of " + context.getParent().getName() + ".", context);

	Enumeration<?> attrs = context.attributes.elements ();
	int k = 0;
	// first validate the individual cache attributes
	while (attrs.hasMoreElements()) {
		XmlAttribute attr = ((XmlAttribute)attrs.nextElement());

		String attrName = attr.getName();
		String attrValue = attr.getValue();

		if (attrName.equals("duration")) {
			try {
				// The value is in minutes. Any non-integer, including an empty value, is reported
				// as an element error.
				duration = Integer.parseInt(attrValue); // time in minutes
			} catch (Exception ex) {
				throw new ElementException (this.feedName, "Duration is specifed as number of minutes a feed may be cached before it is refreshed, '" + attrValue + "' does not represent minutes.", context);
			}
		} else if (attrName.equals("file")) {
			fileExpr = new FormatParser(attrValue, context);
		} else if (attrName.equals("key")) {
			keyExpr = new FormatParser(attrValue, context);
		}else if (attrName.equals("update")) {
			updateExpr = new FormatParser(attrValue, context);
		} else if (attrName.equals("priority")) {
			String temp = attrValue.toLowerCase();
			// Every priority value throws: recognised values are reported as unsupported, and
			// anything else is reported as invalid.
			if (temp.equals("low") ||
			    temp.equals("belownormal") ||
			    temp.equals("normal") ||
			    temp.equals("abovenormal") ||
			    temp.equals("high") ||
			    temp.equals("notremoveable")) {
		       priority = temp;
		       throw
			   	new ElementException(this.feedName,"The Java version of the Feedworks engine does " +
					   	"not support cache priority.", context);
		    } else {
		    	throw 
			    	new ElementException(this.feedName,"Cache priority must be one of the following: " +
				    	"Low, BelowNormal, Normal, AboveNormal, High, NotRemovable.", context);
		    }
		} else if (attrName.equals("dependency")) {
			dependencyExpr = new FormatParser(attrValue, context);
		} else if (attrName.startsWith("recursedep")) {
			recurseDepExpr = new FormatParser(attrValue, context);
		} else if (attrName.equals("format")) {
			if (attrValue.toLowerCase().equals("rss")) 
				this.format = 0;
			else 
				throw new ElementException (this.feedName, "Format must be one of the following: Rss.", context);
		} else if (attrName.equals("table")) {
			this.tableName = attrValue;
		} else {
			throw new ElementException (this.feedName, "Unknown attribute " + attrName + ".", context);
		}
		k++;
	}
	
	// After parsing the given attrs, validate them "as a whole"
	if ((duration == -1) && (dependencyExpr == null) && (fileExpr != null))	
		throw new ElementException (this.getFeedName (), "The 'duration' (in minutes) or dependency must be specified to use the file cache.", context);
		
	// When a key is given, accept takes the keyed path and the file expression is never evaluated.
	if ((fileExpr == null) && (keyExpr == null))
		throw new ElementException (this.getFeedName (), "Either a file or a key must be specified to cache contents.", context);
}
/**
 * Saves the given items to the cache file, unless the output was already served from the cache.
 * @param value
 */

public void readCache (CallContext2 context, Vector value) 
{
	// Nothing is saved when the output was already served from the cache, because the same items
	// would be rewritten unchanged.
	if (!written && (cachePath != null || cacheKey != null)) {
		try {
			if (cachePath != null)
				CachedFeed.writeCache (context, value, cachePath);
		} catch (Exception e) {}
	}
}
/**
 * Writes keyed cached results, or wraps the output stream so that it is written to the cache.
 */
private void openWriter (CallContext2 context) throws ODataException 
{
	// cacheResults is always null here, so only the else branch runs.
	Object cacheResults = null;
	if (cacheResults != null) {
		if (useRss) {
			try {
				Vector entries = (Vector) cacheResults;
			
				if (entries.size() > 0) {
					// first mark the channel node as cached
					AttributeItem channel = (AttributeItem)entries.elementAt(0);
					context.getChannel().copyAttributes(channel,false);
					// now, just output each item
					for (int i=1; i<entries.size(); i++) {
						context.getCurrentItem().restrictTo("*");
						context.getCurrentItem().copyAttributes((AttributeItem)entries.elementAt(i),false);
						context.outputItem(context.getCurrentItem());
					}
		
					written = true;
				}
			} catch (Exception e) {}
		} else {
			try {
				byte[] dataBytes = (byte[])cacheResults;
				context.getOutputStream().write (dataBytes);
				written = true;
			} catch (Exception e) {}
		}
	} else {
		if (!useRss) {
			try {
				String dependencies = null;
				if (this.dependencyExpr != null) {
					dependencies = this.dependencyExpr.evaluate (context);
				}
					
				boolean recurseDependencies = this.recurseDepExpr != null && StringHelper.toBoolean (this.recurseDepExpr.evaluate (context), false);
				
				// The duration is narrowed to int for FeedCacheFile. The value -1 passes through
				// when no duration was given.
				FeedCacheFile fileStream = new FeedCacheFile (this.cacheKey, (int)this.duration, this.priority, dependencies, recurseDependencies);
				CachingOutputStream cachingStream = new CachingOutputStream (context.getOutputStream(), fileStream, context);
				this.writer = cachingStream;
				context.setOutputStream (cachingStream);
			} catch (Exception e) {
				context.logger.logException ("Could not open the cache file " + this.cachePath + ".",e);
			}
		}
	}
}
@Override
public void accept (CallContext2 context) throws ODataException 
{
	// Script sources ending in .rst or .aspx that have a raw output stream are cached as bytes
	// rather than as RSS records.
	if (this.sourcePath != null && (this.sourcePath.endsWith(".rst") || this.sourcePath.endsWith (".aspx")) && context.getOutputStream() != null)
		this.useRss = false;
	
	if (keyExpr != null) {
		// The key is prefixed so that keys from different scopes do not collide, for example
		// "prefix_abc".
		this.cacheKey = ItemUtils.getKeyPrefix() + "_" + keyExpr.evaluate (context);
		this.openWriter (context);
		return;
	}				
			
	String fileName = fileExpr.evaluate (context);
			
	this.cachePath = ItemUtils.resolvePath (context, fileName);

	FileAccess out = (FileAccess) context.getService("file.service");
	// This is a one-element array, so isCacheFresh can return the cache file's modification time
	// along with its boolean result.
	long[] modTime = new long[1];

	if (this.isCacheFresh (context, modTime, out)) {
		// Touch the cache file.
		if (touchCache (context, fileName, modTime[0])) {
			if (this.useRss) {
				this.writeFromFileRecords(context, out);
			} else {
				this.writeFromFile (context, out);
			}
		} else {
			// the cache could not be touched, so it is not used or written
			written = true;
		}
	} else  {
		// In RSS mode, output on a cache miss is saved later by readCache rather than through a
		// stream wrapper.
		if (!useRss) {
			try {
				FeedCacheFile fileStream = new FeedCacheFile (this.cachePath, context); 
				CachingOutputStream cachingStream = new CachingOutputStream (context.getOutputStream(), fileStream, context);
				this.writer = cachingStream;
				context.setOutputStream (cachingStream);
			} catch (Exception e) {
				context.logger.logException ("Could not open the cache file " + this.cachePath + ".",e);
			}
		}
	}
}
/**
 * Checks whether the cache file is present, newer than the source file and its dependencies,
 * and still within the cache duration.
 * 
 * @return boolean
 */

private boolean isCacheFresh (CallContext2 context, long[] modTime, FileAccess out) throws ODataException {
		
	// An update expression that evaluates to "true" forces a refresh regardless of the cache's
	// age.
	if (updateExpr != null && updateExpr.evaluate (context).equalsIgnoreCase("true"))
		return false;	

	try {
		modTime[0] = out.lastModified(this.cachePath);
	} catch (Exception e) {
		// the cache file apparently does not exist, or cannot be read
		return false;
	}
		
	// See if the master file has any changes. The cache is totally invalid then.
	File actualFile = new File (sourcePath);
	long sourceFileLastModified = actualFile.lastModified();
		
	// If the script is as new as the cache or newer, the cache is stale. Equal timestamps also
	// count as stale.
	if (sourceFileLastModified >= modTime[0]) {
		return false;
	}

	if (this.dependencyExpr != null) {
		// if any dependencies have been modified, then cache is invalid.
			
		String dependencies = this.dependencyExpr.evaluate (context);
		// An empty dependency list is an error here, not "no dependencies".
		if (StringHelper.isEmpty(dependencies)) {
			throw new ODataException (this.getFeedName (),
				"The dependency list should not be empty.");
		}
			
		boolean recurseDependencies = this.recurseDepExpr != null && StringHelper.toBoolean (this.recurseDepExpr.evaluate (context), false);

		return !dependenciesChanged (modTime[0], dependencies, recurseDependencies, out);
	} else {
		// check duration
		if (modTime[0] > System.currentTimeMillis()) {
			// cache time lies in the future
			return false;
		}
		
		long nTicksElapsed = System.currentTimeMillis() - modTime[0];
		// Example: with a duration of 5, the limit is 5 * 60 * 1000 = 300000 ms. The long literals
		// keep the multiplication from overflowing int.
		if (nTicksElapsed >= duration * 60L * 1000L) {
			return false;
		}

		return true;
	}
}

private boolean dependenciesChanged (long cacheTime, String dependencyExpr, 
	boolean recurseDepend, FileAccess store) throws ODataException {
		
	Vector files = ItemUtils.split (dependencyExpr, ",");
		
	for (int i = 0; i < files.size(); i++) {
		String dependency = (String)files.elementAt (i);
		try {
			// Directory-aware stores can check a folder's contents. Other stores can check only
			// the modification time of a single path.
			if (store instanceof DirectoryLookup) {
				if (this.dirDependenciesChanged (cacheTime, dependency, recurseDepend, (DirectoryLookup)store))
					return true;
			} else {
				if (recurseDepend) {
					throw new ODataException (
						this.getFeedName (),
						"File service does not support Recurse Dependency mode. " + store.toString());
				}
				
				if (store.lastModified (dependency) > cacheTime)
					return true;
			}
		} catch (Exception e) {
			// Any failure while checking a dependency, including the recursion-mode error thrown
			// just above, is rewrapped with the dependency's name.
			throw new ODataException (this.getFeedName (), 
			"Could not check the last modified time for the dependency: " + dependency + ". The error was "+ CodedException.messageOf(e));
		}
	}
	return false;
}
/**
 * File dependency checker for directory based file services.
 * 
 * @return boolean
 * @param cacheTime long
 * @param dependency java.lang.String
 * @param recurseDepend boolean
 * @param store DirectoryLookup
 */
private boolean dirDependenciesChanged (long cacheTime, String dependency, boolean recurseDepend, DirectoryLookup store) 
	throws IOException, ODataException
{
	// The directory's own timestamp is checked first, and only after that its direct entries.
	if (store.lastModified (dependency) > cacheTime)
		return true;

	if (StringHelper.sameValue(store.resolveName(dependency, ""), "dir")) {
		DirectoryEntry[] entries = store.search (dependency, "*", "");
		for (int j=0;entries != null && j<entries.length;j++) {
			String name = entries[j].name;
			if (StringHelper.sameValue(store.resolveName(name, ""), "dir")) {
				// we have a subdir
				if (recurseDepend && this.dirDependenciesChanged (cacheTime, name, recurseDepend, store))
					return true;
			} else {
				if (store.lastModified (name) > cacheTime)
					return true;
			}
		}
	}
	
	return false;
}
/**
 * Copies the cache file to the output stream.
 * 
 * @param context CallContext2
 * @param out FileAccess
 */
private void writeFromFile (CallContext2 context, FileAccess out) 
{
	final int BUFFER_SIZE = 200 * 1024;

	InputStream in = null;
	try {
		byte[] buffer = new byte[BUFFER_SIZE];
		
		in = out.open (this.cachePath, "r", false);
		
		int read;
				
		// Only the number of bytes actually read is written. The last chunk is usually shorter
		// than the buffer.
		while ((read = in.read (buffer)) != -1) {
			context.getOutputStream().write (buffer, 0, read);
		}	

		// written is set only after a full copy. A failure partway leaves it false, so readCache
		// may rewrite the cache.
		written = true;		
	} catch (Exception e) {
	} finally {
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {}
		}
	}
}
/**
 * Parses the records of the cache file and passes them to the context.
 * 
 * @param context CallContext2
 * @param out FileAccess
 */
private void writeFromFileRecords (CallContext2 context, FileAccess out) 
{
	final int BUFFER_SIZE = 200 * 1024;

	InputStream in = null;
	FeedStreamParser processor = new FeedStreamParser (context);
	try {
		byte[] buffer = new byte[BUFFER_SIZE];
		
		in = out.open (this.cachePath, "r", false);
		
		int read;
		while ((read = in.read (buffer)) != -1) 
			processor.parseBytes (ByteUtils.copyRange (buffer, 0, read));
		
		written = true;		
	} catch (Exception e) {
	} finally {
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {}
		}
	}
}

/**
 *	Touches the cache file.
 */
private boolean touchCache (CallContext2 context, String fileName, long modTime) 
{	
	boolean ok = true;
	
	// A duration-based cache expires by its modification time, so it is not touched.
	if (RuntimeInfo.getInstance() != null && this.dependencyExpr != null) {
		ItemUtils.touch (context, fileName);
	}
	
	return ok;
}
public boolean isCached () {
	return this.written;
}
public void closeCache (CallContext2 context, Exception e) {
	try {
		// The cache is committed only when the request ended without an exception, so failed
		// output is never stored.
		if (this.writer != null && e == null) {
			this.writer.closeCache ();
		}
	} catch (Exception ex) {
		context.logger.logException ("Could not write to the cache.", ex);
	}
}

public String getFeedName() 
{
	return feedName;
}

public void setSourcePath(String sourcePath) {
	this.sourcePath = sourcePath;
}
}
