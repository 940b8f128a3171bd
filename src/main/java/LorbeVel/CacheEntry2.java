package LorbeVel;

public class CacheEntry2
{
	private byte[] value;
	private byte[] hash;
	private long created;
	private long maxAge = 0;
	private long extraAge = 0;
	private String tag;
	private byte[] body = ByteConstants.EMPTY_BYTES;
	private byte[] vary = ByteConstants.EMPTY_BYTES;
	private int flags = 0;

	public CacheEntry2(byte[] c, byte[] h)
	{
		this.value = c;
		this.hash = h;
		this.created = System.currentTimeMillis();
	}

	/**
	 * Resets the extra age, body and flags to their empty defaults, unlike update.
	 */
	public void reset(byte[] c, byte[] h, byte[] v, long maxAge, String etag)
	{
		byte[] body = ByteConstants.EMPTY_BYTES;
		long extraAge = 0;
		int flags = 0;
		update(c, h, v, maxAge, extraAge, body, etag, flags);
	}

	public void update(byte[] c, byte[] h, byte[] v, long maxAge, long extraAge, byte[] b, String etag, int f)
	{
		this.value = c;
		this.hash = h;
		this.created = System.currentTimeMillis();
		this.tag = etag;
		this.maxAge = maxAge;
		this.extraAge = extraAge;
		this.body = b;
		this.vary = v;
		this.flags = f;
	}

	public byte[] getValue()
	{
		return value;
	}

	public byte[] getHash()
	{
		return hash;
	}

	public boolean hasExtra()
	{
		// An entry has extra data when it carries added age or a non-empty body.
		return extraAge > 0 || body.length > 0;
	}

	public byte[] getVary()
	{
		return vary;
	}

	public byte[] getBody()
	{
		return body;
	}

	public long getAge()
	{
		// Age in milliseconds since creation, plus any extra age given by update.
		return (System.currentTimeMillis() - created + extraAge);
	}

	public int getFlags()
	{
		return flags;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public boolean hasTag(String tag)
	{
		if (tag != null)
		{
			return tag.equals(this.tag);
		}
		else
		{
			return false;
		}
	}

	public String getValueDigest()
	{
		return digest(value);
	}

	public boolean isValid()
	{
		// With a vary value, validity follows maxAge in seconds; otherwise a non-empty value stays
		// valid for ten hours.
		if (vary.length > 0)
		{
			return System.currentTimeMillis() < (created + maxAge * 1000);
		}
		else
		{
			if (value == null || value.length == 0)
			{
				return false;
			}
			else
			{
				return System.currentTimeMillis() < (created + 1000 * 60 * 60 * 10);
			}
		}
	}

	public boolean isOlderThan(CacheEntry2 other)
	{
		if (other == null)
		{
			return true;
		}
		return created < other.created;
	}

	public static String digest(byte[] c)
	{
		byte[] digest = DigestEngine.hash(c, true);
		return ByteUtil.toHex(digest);
	}

	public boolean matchesValue(byte[] c)
	{
		// Throws if either array is null; compares byte by byte.
		if (c.length != this.value.length)
		{
			return false;
		}
		for (int i = 0; i < c.length; i++)
		{
			if (c[i] != this.value[i])
			{
				return false;
			}
		}
		return true;
	}
}
