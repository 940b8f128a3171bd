package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The output of a script whose response is being cached (the &lt;cache&gt; element): what is
 * written goes to the response and to the cache file; closeCache makes the cache file of it once
 * the response is complete.
 */
class CachingOutputStream extends OutputStream
{
	private final OutputStream output;
	private final FeedCacheFile cache;

	CachingOutputStream(OutputStream output, FeedCacheFile cache, CallContext2 context)
	{
		this.output = output;
		this.cache = cache;
	}

	@Override
	public void write(int b) throws IOException
	{
		if (output != null)
			output.write(b);
		cache.write(b);
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException
	{
		if (output != null)
			output.write(data, offset, length);
		cache.write(data, offset, length);
	}

	@Override
	public void flush() throws IOException
	{
		if (output != null)
			output.flush();
	}

	/** Keeps what was written as the cache; the script's output is left open for the caller. */
	void closeCache() throws IOException
	{
		flush();
		cache.commit();
	}
}
