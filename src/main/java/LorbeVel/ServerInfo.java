package LorbeVel;

/**
 * What a BinaryValue knows of the directory server it came from: the protocol version and
 * whether GUID and SID values are turned into their text forms.
 */
public class ServerInfo {
    private final int version;
    private final boolean convertsGuids;
    private final boolean convertsSids;

    public ServerInfo(int version, boolean convertsGuids, boolean convertsSids) {
        this.version = version;
        this.convertsGuids = convertsGuids;
        this.convertsSids = convertsSids;
    }

    public int getVersion() {
        return version;
    }

    public boolean convertsGuids() {
        return convertsGuids;
    }

    public boolean convertsSids() {
        return convertsSids;
    }

    /** Text as bytes in the server's charset: UTF8 from version 3 on, else ISO-8859-1. */
    public byte[] encodeValue(String text) {
        return ByteUtil.toBytes(text, version >= 3 ? "UTF8" : "ISO-8859-1");
    }
}
