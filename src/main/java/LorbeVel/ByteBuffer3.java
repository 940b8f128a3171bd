package LorbeVel;

/**
 * The TextBuffer3 the protocol and storage clients build requests in: the same bytes-and-text
 * buffer, with a few more edits (keep the end, drop the start, fold case, URL clean-up).
 */
class ByteBuffer3 extends TextBuffer3 {

    ByteBuffer3() {
    }

    void appendString(String s) {
        append(s);
    }

    /** Appends the decimal text of the number. */
    void appendNumber(long value) {
        appendLong(value);
    }

    byte byteAt(int index) {
        if (index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index " + index + ", length " + length());
        return getBuffer()[index];
    }

    void setByteAt(int index, byte value) {
        if (index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index " + index + ", length " + length());
        getBuffer()[index] = value;
    }

    byte[] toByteArray() {
        return toBytes();
    }

    boolean isEqual(String s) {
        return equalsText(s);
    }

    /** Lower-cases the text, so it can be compared without regard to case. */
    void foldCase() {
        toLowerCase();
    }

    /** Drops the first n characters. */
    void removeFirst(int n) {
        deleteFront(n);
    }

    /** Keeps the characters from start to the end. */
    void keepFrom(int start) {
        deleteFront(start);
    }

    /** Keeps the characters from start up to (not including) end. */
    void retainRange(int start, int end) {
        keepRange(start, end);
    }

    /** Decodes a URL query value ("%xx" escapes, '+' for a space). */
    void decodeQueryValue() {
        urlDecode();
    }

    /** Makes a path usable in a URL: backslashes become slashes. */
    void normalizeUrl() {
        setText(getText().replace('\\', '/'));
    }
}
