package LorbeVel;

// 一个类型化的值
public class TypedValue2 extends PgpPacket {
    private TextBuffer3 buffer = new TextBuffer3();	// 用于构造字符串值的缓冲区
    private int type;	// 值类型
    protected int indent;	// ToString中用于缩进的数量
    private boolean critical;	// 类型字节的第7位

    // 初始化默认值
    public TypedValue2() {
        type = 0;
        indent = 1;
    }

    public void setType(int offset, int type) {
        setTag(offset);
        // 设置值类型
        this.type = type;
    }
    public void setTypeWithFlag(int offset, int type, boolean critical) {
        setTag(offset);
        this.critical = critical;
        this.type = type;
    }
    /**
     * Each typed accessor checks that the stored type matches and throws error 111 otherwise. Type
     * codes are 1 string, 2 time, 3 key id, 4 bytes, 5 boolean and 6 integer.
     */
    public String asString() {
        checkType(1);
        buffer.clear();
        FormatUtil.appendDecoded(buffer, getBodyBytes(), 0, getBodyBytes().length);
        return buffer.getText();
    }

    public long asTime() {
        checkType(2);
        boolean hasValue = getBodyBytes().length > 0;
        rewind();
        // A time value (seconds since 1970) with no data reports the current time instead of failing.
        return hasValue ? readValue(4) & 0xFFFFFFFFL : PgpUtil.currentTimeSeconds();
    }

    public void setTime(long time) {
        TextBuffer3 tmp = new TextBuffer3();
        checkType(2);
        writeValue(tmp, (int) time, 4);
        setBody(tmp.getBytes(), tmp.getLength());
    }
    /**
     * The four-byte number is returned as a signed int. toString prints it unsigned, so 0xFFFFFFFF
     * shows as 4294967295.
     */
    public int asInt() {
        checkType(6);
        getBodyBytes();
        rewind();
        return readValue(4);
    }

    public byte[] asKeyId() {
        checkType(3);
        return getBodyBytes();
    }
    public void setKeyId(byte[] bytes, int offset) {
        checkType(3);
        setBody(bytes, offset);
    }

    public byte[] asBytes() {
        checkType(4);
        return getBodyBytes();
    }
    public int length() {
        checkType(4);
        return getBodyBytes().length;
    }
    public void setBytes(byte[] bytes, int length) {
        checkType(4);
        setBody(bytes, length);
    }
    public boolean asBoolean() {
        checkType(5);
        // Bytes are signed, so a first byte of 0x80 to 0xFF reads as false, as does empty data.
        return getBodyBytes().length >= 1 && getBodyBytes()[0] > 0;
    }
    private void checkType(int type) throws SshException {
        if (type != this.type) {
            throw new SshException(111,
                    "The value type is not match.");
        }
    }

    /** The value is the whole body, set by setBody; a subclass with fields encodes them here. */
    @Override
    protected void encodeBody(TextBuffer3 out) throws SshException {
    }

    @Override
    protected void decodeBody() throws SshException {
    }

    /**
     * Writes the signature subpacket: its length (counting the type octet), the type octet with
     * bit 7 set when critical, and the body.
     */
    @Override
    public void encode(TextBuffer3 out) throws SshException {
        byte[] body = getBodyBytes();
        writeLength(out, body.length + 1);
        out.append((byte) (getTag() | (critical ? 0x80 : 0)));
        out.append(body, body.length);
    }

    @Override
    public String toString() {
        // super.toString fills description first, and the typed part is appended after a new line and
        // indent tabs.
        super.toString();
        description.append("\r\n");
        for (int i = indent; i-- > 0;)
            description.appendChar('\t');
        switch (type) {
            case 1:	// 字符串值
                description.append("String: ");
                description.append(asString());
                break;
            case 2:	// 时间值
                description.append("Time: ");
                PgpUtil.appendDate(asTime(), "dd-MMM-yyyy HH:mm:ss", description);
                break;
            case 6:	// 以秒为单位的整型值
                description.append("Time(seconds): ");
                description.appendLong(asInt() & 0xffffffffL);
                break;
            case 3:	// 8字节键ID值
                description.append("KeyId: ");
                // Only the first 8 bytes of the key id are printed.
                PgpUtil.appendHex(asKeyId(), 8, description);
                break;
            case 4:	// 字节值
                description.append("Bytes: ");
                PgpUtil.appendHex(asBytes(), length(), description);
                break;
            case 5:	// 布尔值
                description.append("Bool: ");
                description.append(asBoolean() ? "True" : "False");
                break;
            default:
                description.append("Unknown value type");
                break;
        }
        return description.getText();
    }

}
