package LorbeVel;

/**
 * Mutable text holder; setting null or empty leaves it empty.
 */
public class Property {
    private StringBuilder buffer = new StringBuilder();

    public void setText(String str) {
        this.buffer.setLength(0);
        if (!CommonUtils.isNullOrEmpty(str)) {
            this.buffer.append(str);
        }
    }

    public void copyFrom(Property property) {
        setText(property.getText());
    }

    public void clear() {
        this.buffer.setLength(0);
    }

    public String getText() {
        return this.buffer.toString();
    }

    public void setValue(String str) {
        setText(str);
    }

    public String getValue() {
        return getText();
    }

    public int parseInt() throws ConnectorException {
        return CommonUtils.parseInt(this.buffer.toString(), 0);
    }

    public byte[] getBytes() {
        return toBytes(getText());
    }

    public int length() {
        return this.buffer.length();
    }

    public boolean startsWith(String str) {
        if (str.length() > this.buffer.length()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != this.buffer.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean endsWith(String str) {
        if (str.length() > this.buffer.length()) {
            return false;
        }
        int length = this.buffer.length() - str.length();
        for (int i = length; i < this.buffer.length(); i++) {
            if (str.charAt(i - length) != this.buffer.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Despite its name this only strips leading and trailing spaces.
     */
    public void appendSpace() {
        trimChar(' ');
    }

    /**
     * Strips the character from both ends: "xxaxx" with 'x' becomes "a".
     */
    public void trimChar(char c) {
        int i = 0;
        while (i < length() && charAt(i) == c) {
            i++;
        }
        truncate(i);
        int length = length();
        while (length > 0 && charAt(length - 1) == c) {
            length--;
        }
        setLength(length);
    }

    public void append(String str) {
        this.buffer.append(str);
    }

    public void appendInt(int i) {
        this.buffer.append("" + i);
    }

    public char charAt(int i) {
        return this.buffer.charAt(i);
    }

    public void appendChar(char c) {
        this.buffer.append(c);
    }

    public void substringFrom(int i) {
        setText(this.buffer.substring(i));
    }

    public void substring(int beginIndex, int endIndex) {
        setText(this.buffer.substring(beginIndex, endIndex));
    }

    public boolean hasPrefix(String str) {
        return CommonUtils.hasPrefix(this.buffer.toString(), str);
    }

    public boolean hasSuffix(String str) {
        return CommonUtils.hasSuffix(this.buffer.toString(), str);
    }

    public int indexOf(String str) {
        return this.buffer.indexOf(str);
    }

    public int indexOfFrom(String str, int i) {
        return this.buffer.indexOf(str, i);
    }

    public int indexOfCharFrom(char c, int i) {
        return this.buffer.indexOf(c + "", i);
    }

    public int lastIndexOf(String str) {
        return this.buffer.lastIndexOf(str);
    }

    public String toUpperCase2() {
        return this.buffer.toString().toUpperCase();
    }

    public void replaceFirst(String target, String replacement) {
        // If the text is absent, indexOf is -1 and replace throws StringIndexOutOfBoundsException.
        int indexOf = this.buffer.indexOf(target);
        this.buffer.replace(indexOf, indexOf + target.length(), replacement);
    }

    /**
     * Shrinking cuts the text; growing pads with spaces to the requested length.
     */
    public void setLength(int i) {
        if (length() != i) {
            if (length() > i) {
                substring(0, i);
                return;
            }
            for (int length = length(); length < i; length++) {
                appendChar(' ');
            }
        }
    }

    /**
     * Drops the first i characters, capped at the length, so oversized counts empty the text.
     */
    public void truncate(int i) {
        if (i > length()) {
            i = length();
        }
        substringFrom(i);
    }

    public void appendHexEncoded(String str) {
        append(CommonUtils.hexEncode(str));
    }

    public void appendBase64Encoded(String str) {
        append(CommonUtils.base64Encode(str));
    }

    public void appendUrlEncoded(String str) {
        append(CommonUtils.urlEncode(str));
    }

    private byte[] toBytes(String str) {
        byte[] bytes = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // Keeps only the low 8 bits of each char, so characters above U+00FF lose their high
            // bits.
            bytes[i] = (byte) str.charAt(i);
        }
        return bytes;
    }
}
