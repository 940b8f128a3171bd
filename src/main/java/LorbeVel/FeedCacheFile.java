package LorbeVel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The file a script's output is cached in (the &lt;cache&gt; element): the output is written to a
 * temporary file beside it and only becomes the cache file on commit, so a failed or partial
 * response never replaces a good cache. A keyed cache (the element's key attribute) is a file in
 * the temporary directory named after the key; its freshness (duration, dependencies) is judged
 * when it is read, from the file's time.
 */
class FeedCacheFile extends OutputStream
{
	private final File target;
	private final File temp;
	private final OutputStream out;

	FeedCacheFile(String cachePath, CallContext2 context) throws IOException
	{
		this(new File(cachePath));
	}

	FeedCacheFile(String key, int duration, String priority, String dependencies, boolean recurseDependencies) throws IOException
	{
		this(new File(System.getProperty("java.io.tmpdir"), "feedcache_" + digest(key) + ".cache"));
	}

	private FeedCacheFile(File target) throws IOException
	{
		this.target = target.getAbsoluteFile();
		File dir = this.target.getParentFile();
		if (dir != null)
			dir.mkdirs();
		this.temp = File.createTempFile(this.target.getName(), ".tmp", dir);
		this.temp.deleteOnExit();
		this.out = new FileOutputStream(this.temp);
	}

	private static String digest(String key)
	{
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 16; i++)
				sb.append(String.format("%02x", hash[i]));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException
	{
		out.write(data, offset, length);
	}

	/** Closes the written output and makes it the cache file. */
	void commit() throws IOException
	{
		out.close();
		Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Drops what was written; the cache file stays as it was. */
	@Override
	public void close() throws IOException
	{
		out.close();
		temp.delete();
	}
}
