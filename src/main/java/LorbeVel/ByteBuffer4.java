package LorbeVel;

/**
 * A class for building a binary buffer. Considers UTF-8 encoding of text.
 * 
 * 
 */
public class ByteBuffer4 {
    // ------------------------------------------------------------------------
    //
    // Fields
    //
    // ------------------------------------------------------------------------

    /**
     * The buffer.
     */
    private ByteBuilder buffer = new ByteBuilder();

    // ------------------------------------------------------------------------
    //
    // Constructor
    //
    // ------------------------------------------------------------------------

    /**
     * Creates a new instance.
     */
    public ByteBuffer4() {
        super();
    }

    // ------------------------------------------------------------------------
    //
    // Additional Interface
    //
    // ------------------------------------------------------------------------

    /**
     * Appends the given text - attention with UTF-8!
     * 
     * @param value
     *            to append
     */
    public int append(String value) {
        // A null value appends nothing. Every append method returns 0.
        if (value != null) {
            buffer.append(StringUtil.encode(value));
        }
        return 0;
    }

    /**
     * Appends a number of the first chars of text - attention with UTF-8!
     * 
     * @param value
     *            to append
     * @param len
     *            chars to append
     */
    public int appendPrefix(String value, int len) {
        // len counts chars, not bytes; one char can encode to several UTF-8 bytes. A non-positive
        // len appends nothing, even if value is null.
        if (len > 0) {
            buffer.append(StringUtil.encode(value.substring(0, len)));
        }
        return 0;
    }

    /**
     * Appends the given binary data.
     * 
     * @param data
     *            to append
     */
    public int appendBytes(byte data[]) {
        if (data != null) {
            buffer.append(data);
        }
        return 0;
    }

    /**
     * Appends a number of bytes from the data.
     * 
     * @param data
     *            to append
     * @param len
     *            bytes to append
     */
    public int appendBytesLength(byte data[], int len) {
        if (len > 0) {
            buffer.append(data, 0, len);
        }
        return 0;
    }

    /**
     * Appends a range from the data.
     * 
     * @param data
     *            to append
     * @param begin
     *            offset for append
     * @param len
     *            length for append
     */
    public int appendRange(byte data[], int begin, int len) {
        if (len > 0) {
            // The third argument here is the end index (begin + len), unlike appendBytesLength,
            // which passes a count.
            buffer.append(data, begin, begin + len);
        }
        return 0;
    }

    /**
     * Appends an integer.
     * 
     * @param value
     *            to append
     */
    public int appendInt(int value) {
        buffer.append(StringUtil.encode("" + value));
        return 0;
    }

    /**
     * Sets the text (UTF-8).
     * 
     * @param value
     *            to set
     */
    public int setText(String value) {
        // Null is stored as empty text, whereas setBytes(null) clears the buffer.
        if (value == null) {
            value = "";
        }
        buffer.replace(StringUtil.encode(value));
        return 0;
    }

    /**
     * Sets the binary data.
     * 
     * @param value
     *            to set
     */
    public int setBytes(byte[] value) {
        if (value == null) {
            return clear();
        } else {
            buffer.replace(value);
        }
        return 0;
    }

    /**
     * Sets a number of the bytes from the given data.
     * 
     * @param data
     *            to set
     * @param bytes
     *            bytes to copy
     */
    public int setBytesLength(byte data[], int bytes) {
        return setBytesRange(data, 0, bytes);
    }

    /**
     * Sets the given range of the data.
     * 
     * @param data
     *            to set
     * @param begin
     *            offset of data
     * @param len
     *            length of data
     */
    public int setBytesRange(byte data[], int begin, int len) {
        if (data == null) {
            return clear();
        } else {
            // A negative len leaves the buffer unchanged.
            if (len >= 0) {
                buffer.replace(data, begin, len);
            }
        }
        return 0;
    }

    /**
     * Appends a byte built from the given char - attention with UTF-8!!!
     * 
     * @param value
     *            to append
     */
    public int appendChar(char value) {
        // Only the low 8 bits of the char are kept, so chars above 0xFF are truncated.
        buffer.add((byte) value);
        return 0;
    }

    /**
     * Appends the given byte.
     * 
     * @param value
     *            to append
     */
    public int appendByte(byte value) {
        buffer.add(value);
        return 0;
    }

    /**
     * Replaces the buffer by the given range of it.
     * 
     * @param begin
     *            start to keep
     * @param len
     *            length to keep
     */
    public int replaceRange(int begin, int len) {
        buffer.replace(buffer.subRange(begin, len));
        return 0;
    }

    /**
     * Sets the size of the buffer. Cuts the buffer if it is too large.
     * 
     * @param len
     *            length of the buffer
     */
    public int setLength(int len) {
        buffer.replace(buffer.prefix(len));
        return 0;
    }

    /**
     * Returns true, if this equals the other (UTF-8).
     * 
     * @param other
     *            objects to compare
     * @return true, if objects are equal
     */
    public boolean equalsText(String other) {
        if (other == null) {
            other = "";
        }
        return asText().equals(other);
    }

    /**
     * Returns true, if this equals the other.
     * 
     * @param other
     *            objects to compare
     * @param len
     *            length of bytes to compare
     * @return true, if objects are equal
     */
    public boolean equalsBytes(byte[] other, int len) {
        // A null other equals only an empty buffer. A null other with a non-empty buffer and a
        // matching len would fail at other.length.
        if (other == null && length() == 0) {
            return true; // null and empty are treated as equal
        }
        if (length() != len) {
            return false; // lengths differ
        }
        if (other.length < len) {
            return false; // invalid(internal) input
        }
        return ByteBuilder.regionMatches(buffer.toBytes(), 0, other, 0, len);
    }

    /**
     * Sets the contents from the given buffer.
     * 
     * @param value
     *            the buffer to copy
     */
    public int appendBuffer(ByteBuffer4 value) {
        // Despite its name, this replaces the contents rather than appending.
        return setBytesLength(value.toBytes(), value.length());
    }

    /**
     * Sets the contents from the given buffer.
     * 
     * @param buffer
     *            the buffer to copy
     */
    public int appendBuffer(ByteBuffer3 buffer) {
        return setBytesLength(buffer.toBytes(), buffer.length());
    }

    // ------------------------------------------------------------------------
    //
    // Content access
    //
    // ------------------------------------------------------------------------

    /**
     * Returns as text (UTF-8).
     * 
     * @return text
     */
    public String asText() {
        return StringUtil.decode(buffer.toBytes());
    }

    /**
     * Returns the bytes.
     * 
     * @return bytes
     */
    public byte[] toBytes() {
        return buffer.toBytes();
    }

    /**
     * Returns the raw bytes.
     * 
     * @return raw bytes
     */
    public byte[] toRawBytes() {
        return buffer.toRawBytes();
    }

    /**
     * Sets the buffer to zero length.
     */
    public int clear() {
        buffer.clear();
        return 0;
    }

    /**
     * Returns the actual buffer len.
     * 
     * @return len of buffer
     */
    public int length() {
        return buffer.size();
    }

    /**
     * Converts the contents to lower case.
     */
    public int toLowerCase() {
        setText(asText().toLowerCase());
        return 0;
    }

    /**
     * Truncates or extends the buffer.
     * 
     * @param length
     *            of the result buffer
     */
    public void truncateOrExtend(int length) {
        if (buffer.size() == length) {
            return; // done
        } else if (buffer.size() > length) {
            buffer.truncate(length);
        } else {
            // Extension fills with zero bytes; setLengthPadded fills with spaces.
            buffer.append(new byte[length - buffer.size()]);
        }
    }

    /**
     * Truncates or extends the buffer. fills with ' '.
     * 
     * @param length
     *            of the result buffer
     */
    public int setLengthPadded(int length) {
        if (buffer.size() == length) {
            return 0; // done
        } else if (buffer.size() > length) {
            return replaceRange(0, length);
        } else {
            for (int i = buffer.size(); i < length; i = i + 1) {
                appendChar(' ');
            }
        }
        return 0;
    }

    /**
     * Keeps the left part of the buffer.
     * 
     * @param length
     *            of the result buffer
     */
    public int appendLeft(int length) {
        if (length > buffer.size()) {
            // length is clamped to the current size, so this never grows the buffer.
            length = buffer.size();
        }
        buffer.replace(buffer.prefix(length));
        return 0;
    }

    /**
     * Replaces the contents by their base64 decoded form. Throws an
     * exception, if decoding fails.
     * 
     * @throws SshException
     */
    public int decodeBase64() throws SshException {
        buffer.replace(StringUtil.decodeBase64(buffer.toBytes()));
        return 0;
    }

    /**
     * Returns as int.
     */
    public int toInt() {
        return parseInt(asText());
    }

    /**
     * Returns a int value from the leading digits of the given text, with an
     * optional leading '-'.
     * 
     * @param value
     *            to parse
     * @return int value
     */
    private int parseInt(String value) {
        // Parsing stops at the first non-digit; for example "-12ab" gives -12, and "" or "-" gives
        // 0. The result overflows silently for more than nine digits.
        int result = 0;
        int sign = 1;
        int i = 0;

        // cases
        if (value == null) {
            return 0;
        }
        if (value.length() == 0) {
            return 0;
        }

        // sign?
        if ('-' == value.charAt(0)) {
            sign = -1;
            i = i + 1;
        }
        // loop
        while (i < value.length()) {
            if ((value.charAt(i) < '0') || (value.charAt(i) > '9')) {
                return sign * result;
            }
            result = 10 * result + (value.charAt(i) - '0');
            i = i + 1;
        }
        return sign * result;
    }

    // ------------------------------------------------------------------------
    //
    // API implementations
    //
    // ------------------------------------------------------------------------

    /**
     * Returns the bytes before the given offset.
     * 
     * @param offset
     *            the offset
     * @return a byte range or null if no byte exists at this index
     */
    public byte[] byteAt(int offset) {
        // Despite its name, this returns the first offset bytes. An offset of 0 gives an empty
        // prefix.
        if (offset < 0 || offset >= length()) {
            return null;
        }
        return buffer.prefix(offset);
    }

    /**
     * Returns a char by offset.
     * 
     * @param offset
     *            of the char
     * @return a byte result or '\0' if no byte exists at this index
     */
    public char charAt(int offset) {
        // A negative offset is passed on to byteAt and is not mapped to '\0'.
        if (offset >= buffer.size()) {
            return '\0';
        }
        return (char) buffer.byteAt(offset);
    }

    /**
     * Returns true, if this and the other objects have the same text content.
     * 
     * @param obj
     *            to compare
     * @return true, if objects are considered as equal
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof String) {
            return equalsText((String) obj);
        }
        // Only String arguments get content equality; any other object compares by identity, and
        // hashCode is not overridden.
        return super.equals(obj);
    }

    /**
     * Returns as text (UTF-8).
     * 
     * @return text
     */
    @Override
    public String toString() {
        return asText();
    }

}
