package LorbeVel;

import java.util.Arrays;

/**
 * A TextBuffer3 used for binary data (salts, keys, random bytes): charAt gives the byte at a position.
 */
class TextBuffer4 extends TextBuffer3 {
	TextBuffer4() {
	}

	/** The byte at index, as a char from 0 to 255. */
	@Override
	char charAt(int index) {
		if (index < 0 || index >= length()) {
			throw new IndexOutOfBoundsException("Index " + index + ", length " + length());
		}
		return (char) (getBuffer()[index] & 0xFF);
	}

	/** Makes the content exactly n bytes: cut, or padded with zeros. */
	void setLengthPadded(int n) {
		setBytes(Arrays.copyOf(getBytes(), Math.max(0, n)));
	}
}
