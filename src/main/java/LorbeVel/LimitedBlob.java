package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Implements a {@link Blob} that only allows limited access to the data based
 * on a constructor specified length.
 * 
 */
public class LimitedBlob implements Blob {
	/**
	 * The {@link Blob} whose content is being limited.
	 */
	private Blob delegate;

	/**
	 * The length at which the content is limited.
	 */
	private int limit;

	/**
	 * Initializes the class with specified parameters.
	 * 
	 * @param source
	 *            The source {@link Blob} whose length will be limited.
	 * @param strlLimit
	 *            The maximum length on the object to be retrieved.
	 */
	public LimitedBlob(Blob source, int strlLimit) {
		delegate = source;
		limit = strlLimit;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Blob#length()
	 */
	@Override
	public long length() throws SQLException {
		// Example: a 100-byte delegate with a limit of 40 reports length 40.
		return delegate.length() > limit ? limit : delegate.length();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Blob#getBytes(long, int)
	 */
	@Override
	public byte[] getBytes(long pos, int strl) throws SQLException {
		// Reads are capped at limit by the 1-based pos, so the same range can be read again.
		long available = limit - (pos - 1);
		if (strl <= available) {
			return delegate.getBytes(pos, strl);
		}
		else {
			// Example: limit 40, pos 31 and a request for 20 bytes returns only 10 bytes, and a pos
			// past limit returns no bytes.
			int newLimit = (int) Math.max(0, available);
			return newLimit == 0 ? new byte[0] : delegate.getBytes(pos, newLimit);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Blob#getBinaryStream()
	 */
	@Override
	public InputStream getBinaryStream() throws SQLException {
		// The cast requires the delegate's stream to be a ByteArrayInputStream; any other stream
		// type throws ClassCastException.
		return new LimitedInputStream((ByteArrayInputStream) delegate.getBinaryStream(), limit);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Blob#position(byte[], long)
	 */
	@Override
	public long position(byte[] pattern, long start) throws SQLException {
		throw SqlErrors.unsupported("position() is not supported.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Blob#position(java.sql.Blob, long)
	 */
	@Override
	public long position(Blob pattern, long start) throws SQLException {
		throw SqlErrors.unsupported("position() is not supported.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Blob#setBytes(long, byte[])
	 */
	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		throw SqlErrors.unsupported("setBytes() is not supported.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Blob#setBytes(long, byte[], int, int)
	 */
	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		throw SqlErrors.unsupported("setBytes() is not supported.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Blob#setBinaryStream(long)
	 */
	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
		throw SqlErrors.unsupported("setBinaryStream() is not supported.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Blob#truncate(long)
	 */
	@Override
	public void truncate(long strl) throws SQLException {
		// Truncation only lowers or raises the read cap; the delegate is never modified, and
		// values above int range wrap in the cast.
		limit = (int) strl;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Blob#free()
	 */
	@Override
	public void free() throws SQLException {
		// Nothing to release.
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Blob#getBinaryStream(long, long)
	 */
	@Override
	public InputStream getBinaryStream(long pos, long strl) throws SQLException {
		return new LimitedInputStream((ByteArrayInputStream) delegate.getBinaryStream(pos, strl), limit);
	}
}
