package LorbeVel;

/**
 * Parses the header in front of deflate data: the two zlib bytes (RFC 1950, plus the dictionary id
 * when FDICT is set), or with gzip the GZIP member header (RFC 1952: fixed 10 bytes, then the
 * optional extra field, name, comment and header CRC).
 */
class DeflateHeaderParser extends HeaderParser
{
	private final boolean gzip;
	private int count = 0;
	private int first = 0;
	private int flags = 0;
	// bytes of a fixed-length part still to skip, and the optional parts still to read
	private int skip = 0;
	private int extraLength = 0;
	private int stage = 0;

	public DeflateHeaderParser()
	{
		this(false);
	}

	public DeflateHeaderParser(boolean gzip)
	{
		this.gzip = gzip;
	}

	@Override
	protected int headerLength()
	{
		return gzip ? 10 : 2;
	}

	@Override
	protected boolean accept(int b)
	{
		count++;
		return gzip ? acceptGzip(b) : acceptZlib(b);
	}

	private boolean acceptZlib(int b)
	{
		if (count == 1)
		{
			first = b;
			if ((b & 0x0F) != 8)
				throw new SshException(102, "The deflate header is invalid.");
			return false;
		}
		if (count == 2)
		{
			if (((first << 8) | b) % 31 != 0)
				throw new SshException(102, "The deflate header is invalid.");
			// FDICT: a 4-byte dictionary id follows
			return (b & 0x20) == 0;
		}
		return count == 6;
	}

	private boolean acceptGzip(int b)
	{
		if (count <= 10)
		{
			if ((count == 1 && b != 0x1f) || (count == 2 && b != 0x8b) || (count == 3 && b != 8))
				throw new SshException(102, "The GZIP header is invalid.");
			if (count == 4)
			{
				flags = b;
				if ((flags & 0xE0) != 0)
					throw new SshException(102, "The GZIP header is invalid.");
			}
			return count == 10 && nextStage();
		}
		switch (stage)
		{
		case 1: // extra field length, two bytes
			extraLength |= b << (8 * (2 - skip));
			if (--skip > 0)
				return false;
			skip = extraLength;
			stage = 2;
			return skip == 0 && nextStage();
		case 2: // extra field
			return --skip == 0 && nextStage();
		case 3: // name
		case 4: // comment
			return b == 0 && nextStage();
		default: // header CRC, two bytes
			return --skip == 0 && nextStage();
		}
	}

	/**
	 * Moves to the next optional part that the flags announce; true when none is left.
	 */
	private boolean nextStage()
	{
		if (stage < 1 && (flags & 4) != 0)
		{
			stage = 1;
			skip = 2;
			return false;
		}
		if (stage < 3 && (flags & 8) != 0)
		{
			stage = 3;
			return false;
		}
		if (stage < 4 && (flags & 0x10) != 0)
		{
			stage = 4;
			return false;
		}
		if (stage < 5 && (flags & 2) != 0)
		{
			stage = 5;
			skip = 2;
			return false;
		}
		stage = 6;
		return true;
	}
}
