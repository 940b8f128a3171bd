package LorbeVel;

// 一个类型化的值
public class TypedValue2 extends PacketReader2 {
    private TextBuffer3 buffer = new TextBuffer3();	// 用于构造字符串值的缓冲区
    private int type;	// 值类型
    protected int indent;	// ToString中用于缩进的数量

    // 初始化默认值
    public TypedValue2() {
        type = 0;
        indent = 1;
    }

    public void setType(int offset, int type) {
        initialize(offset);
        // 设置值类型
        this.type = type;
    }
    public void setTypeWithFlag(int offset, int type, boolean urlEncoded) {
        initializeWithFlag(offset, urlEncoded);
        this.type = type;
    }
    /**
     * Each typed accessor checks that the stored type matches and throws error 111 otherwise. Type
     * codes are 1 string, 2 time, 3 key id, 4 bytes, 5 boolean and 6 integer.
     */
    public String asString() {
        checkType(1);
        buffer.clear();
        FormatUtil.appendDecoded(buffer, getData(), 0, getDataLength());
        return buffer.getText();
    }

    public long asTime() {
        checkType(2);
        rewind();
        // A time value with no data reports the current time instead of failing.
        return hasValue() ? readLong() : FormatUtil.currentTime();
    }

    public void setTime(long time) {
        TextBuffer3 tmp = new TextBuffer3();
        checkType(2);
        encodeTime(tmp, time);
        setData(tmp.getBytes(), tmp.getLength());
        flush();
    }
    /**
     * The four-byte number is returned as a signed int. toString prints it unsigned, so 0xFFFFFFFF
     * shows as 4294967295.
     */
    public int asInt() {
        checkType(6);
        rewind();
        return readNumber(4);
    }

    public byte[] asKeyId() {
        checkType(3);
        return getData();
    }
    public void setKeyId(byte[] bytes, int offset) {
        checkType(3);
        setData(bytes, offset);
        flush();
    }

    public byte[] asBytes() {
        checkType(4);
        return getData();
    }
    public int length() {
        checkType(4);
        return getDataLength();
    }
    public void setBytes(byte[] bytes, int length) {
        checkType(4);
        setData(bytes, length);
        flush();
    }
    public boolean asBoolean() {
        checkType(5);
        // Bytes are signed, so a first byte of 0x80 to 0xFF reads as false, as does empty data.
        return getDataLength() >= 1 && getData()[0] > 0;
    }
    private void checkType(int type) throws SshException {
        if (type != this.type) {
            throw new SshException(111,
                    "The value type is not match.");
        }
    }

    @Override
    public String toString() {
        // super.toString fills output first, and the typed part is appended after a new line and
        // indent tabs.
        super.toString();
        output.append("\r\n");
        for (int i = indent; i-- > 0;)
            output.appendChar('\t');
        switch (type) {
            case 1:	// 字符串值
                output.append("String: ");
                output.append(asString());
                break;
            case 2:	// 时间值
                output.append("Time: ");
                FormatUtil.formatTime(asTime(), "dd-MMM-yyyy HH:mm:ss", output);
                break;
            case 6:	// 以秒为单位的整型值
                output.append("Time(seconds): ");
                output.appendLong(asInt() & 0xffffffffL);
                break;
            case 3:	// 8字节键ID值
                output.append("KeyId: ");
                // Only the first 8 bytes of the key id are printed.
                FormatUtil.appendHex(asKeyId(), 8, output);
                break;
            case 4:	// 字节值
                output.append("Bytes: ");
                FormatUtil.appendHex(asBytes(), length(), output);
                break;
            case 5:	// 布尔值
                output.append("Bool: ");
                output.append(asBoolean() ? "True" : "False");
                break;
            default:
                output.append("Unknown value type");
                break;
        }
        return output.getText();
    }

}
