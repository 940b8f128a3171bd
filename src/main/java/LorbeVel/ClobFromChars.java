package LorbeVel;

import java.sql.Clob;
import java.sql.SQLException;

/**
 * Read-only Clob over a char array with 1-based positions, as JDBC uses. Every write method
 * throws.
 */
class ClobFromChars implements java.sql.Clob {
	private char[] chars;

	public ClobFromChars(char[] chars) {
		// The array is kept by reference, so later changes by the caller show through.
		this.chars = chars;
	}

	@Override
	public long length() throws SQLException {
		return this.chars.length;
	}

	@Override
	public String getSubString(long pos, int length) throws java.sql.SQLException {
		checkRange(pos, length);
		// pos 1 maps to array index 0. For example, getSubString(3, 2) on "abcdef" returns "cd".
		return new String(this.chars, (int) pos - 1, length);
	}

	@Override
	public java.io.Reader getCharacterStream() throws java.sql.SQLException {
		return new java.io.CharArrayReader(this.chars);
	}

	@Override
	public java.io.InputStream getAsciiStream() throws java.sql.SQLException {
		// If StringUtils.toBytes fails, this returns null instead of throwing.
		String str = new String(this.chars);
		try {
			return new java.io.ByteArrayInputStream(StringUtils.toBytes(str));
		}
		catch (Exception ex) { }
		return null;
	}

	@Override
	public long position(String searchstr, long start) throws java.sql.SQLException {
		throw SqlErrors.create("position() is not supported.");
	}

	@Override
	public long position(Clob searchstr, long start) throws java.sql.SQLException {
		throw SqlErrors.create("position() is not supported.");
	}

	@Override
	public int setString(long pos, String str) throws java.sql.SQLException {
		throw SqlErrors.create("setString() is not supported.");
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws java.sql.SQLException {
		throw SqlErrors.create("setString() is not supported.");
	}

	@Override
	public java.io.OutputStream setAsciiStream(long pos) throws java.sql.SQLException {
		throw SqlErrors.create("setAsciiStream() is not supported.");
	}

	@Override
	public java.io.Writer setCharacterStream(long pos) throws java.sql.SQLException {
		throw SqlErrors.create("setCharacterStream() is not supported.");
	}

	@Override
	public void truncate(long len) throws java.sql.SQLException {
		throw SqlErrors.create("truncate() is not supported.");
	}

	@Override
	public void free() throws java.sql.SQLException {
	}

	@Override
	public java.io.Reader getCharacterStream(long pos, long length) throws java.sql.SQLException {
		checkRange(pos, length);
		return new java.io.CharArrayReader(this.chars, (int) pos - 1, (int) length);
	}

	private void checkRange(long pos, long length) throws java.sql.SQLException {
		int index = (int) pos - 1;
		if (index < 0 && index >= chars.length) {
			throw SqlErrors.create(ErrorMessage.format("{0} out of range: The '{1}' must be between {2} and {3}.", "Index", "pos", 1, this.length()));
		}
		else if (index + length > chars.length) {
			throw SqlErrors.create(ErrorMessage.format("{0} out of range: The '{1}' must be less than {2}.", "Length", "length", chars.length));
		}
	}
}
