package LorbeVel;

/**
 * Represents the virtual file header and event data of a virtual file.
 */
class VirtualFileHeader {


    // - Fields -

    private String m_file_name;
    private String file_date;
    private String m_file_time;
    private String reserved;

    private String destination;
    private String m_originator;


    private byte[] user_data;
    private byte[] extra_data;

    private String m_creator;
    private String reason_text;
    private int reason_code;
    private boolean active;

    /**
     * Starts from the reset state: empty strings and arrays, reason code 0, enabled.
     */
    public VirtualFileHeader() {
        this.reset();
    }

    // reset the class
    private void reset() {
        this.m_file_name = "";
        this.file_date = "";
        this.m_file_time = "";
        this.reserved = "";

        this.destination = "";
        this.m_originator = "";

        this.user_data = new byte[0];
        this.extra_data = new byte[0];

        this.m_creator = "";
        this.reason_text = "";
        this.reason_code = 0;
        this.active = true;
    }

    public String getFileName() {
        return this.m_file_name;
    }


    // format the virtual file date and time with the given format
    public String formatTimestamp(String format) {
        return VirtualFileInfo.formatDateTime(this.file_date, m_file_time, format);
    }

    public String getDestination() {
        return this.destination;
    }

    public String getOriginator() {
        return this.m_originator;
    }

    public byte[] getUserData() {
        return this.user_data;
    }

    public String getUserDataText() {
        // An empty array short-cuts to "" without calling ByteUtil.
        if (this.user_data.length == 0) return "";
        return ByteUtil.toDisplayString(this.user_data);
    }

    public byte[] getExtraData() {
        return this.extra_data;
    }

    public String getExtraDataText() {
        if (this.extra_data.length == 0) return "";
        return ByteUtil.toDisplayString(this.extra_data);
    }

    public String getCreator() {
        return this.m_creator;
    }

    public String getReasonText() {
        return this.reason_text;
    }

    public int getReasonCode() {
        return this.reason_code;
    }

    public boolean isEnabled() {
        return this.active;
    }

    /**
     * Null and empty both count as absent.
     */
    public void setReasonTextIfAbsent(String value) {
        if (this.reason_text == null || this.reason_text.length() == 0) {
            this.reason_text = value;
        }
    }

    public void setReasonText(String value) {
        this.reason_text = value;
    }

    public void setReasonCodeIfAbsent(int value) {
        // Zero counts as absent, so a genuine code 0 can still be replaced.
        if (this.reason_code == 0) {
            this.reason_code = value;
        }
    }

    public void setReasonCode(int value) {
        this.reason_code = value;
    }

    public void setEnabled(boolean value) {
        this.active = value;
    }

    /**
     * Fixed fields of widths 26, then 8+10 for version 2 and up or 6+6 below, then 25 and 25.
     * Creator and raw user data follow, without a length prefix. This output is also what the
     * entry writers sign, so any change here changes the signatures.
     */
    public byte[] serializeHeader(int protocol_version) {
        MessageBuffer context = new MessageBuffer(false);
        context.writeFixedString(this.m_file_name, 26, "Virtual File Name");

        if (protocol_version >= 2) {
            context.writeFixedString(this.file_date, 8, "Virtual File Date");
            context.writeFixedString(this.m_file_time, 10, "Virtual File Time");

        } else {
            context.writeFixedString(this.file_date, 6, "Virtual File Date");
            context.writeFixedString(this.m_file_time, 6, "Virtual File Time");
        }
        context.writeFixedString(this.destination, 25, "Destination");
        context.writeFixedString(this.m_originator, 25, "Originator");
        // A reset header has code 0, so the creator appears only for an active header whose reason
        // code is set.
        if (this.reason_code != 0 && this.active == true) {
            context.writeFixedString(this.m_creator, 25, "Creator");
        }

        context.write(this.user_data);
        return context.toByteArray();
    }

    // Populate the header.
    public void parseHeader(byte[] p, int offset, int protocol_version) {
        this.reset();
        // Offsets are counted from offset, and the byte at offset itself is skipped. The name
        // occupies 1 to 26.
        this.m_file_name = ByteUtil.readString(p, offset + 1, 26).trim();
        if (protocol_version < 2) {
            // The version 1 date starts at 36, after the 9 reserved bytes writeEntry puts there.
            this.file_date = ByteUtil.readString(p, offset + 36, 6);
            this.m_file_time = ByteUtil.readString(p, offset + 42, 6);

        } else {
            // From version 2, the date starts at 30, after 3 reserved bytes. In both layouts the
            // date and time end at 48.
            this.file_date = ByteUtil.readString(p, offset + 30, 8);
            this.m_file_time = ByteUtil.readString(p, offset + 38, 10);
        }
        // These 8 bytes are the ones writeEntry fills as "User Data".
        this.reserved = ByteUtil.readString(p, offset + 48, 8).trim();

        this.destination = ByteUtil.readString(p, offset + 56, 25).trim();
        this.m_originator = ByteUtil.readString(p, offset + 81, 25).trim();
        // Only version 3 carries the two length-prefixed blocks; other versions keep the empty
        // arrays from reset.
        if (protocol_version == 3) {
            // The length is a 2-byte unsigned value at 106 and 107, and the user data starts at
            // 108.
            int n = MessageBuffer.toUnsignedShort(p[offset + 106], p[offset + 107]);
            this.user_data = ByteUtil.subArray(p, offset + 108, n);

            // With n = 5, the user data spans 108 to 112, the extra length sits at 113 and 114,
            // and the extra data starts at 115.
            int pos = offset + 108 + n;
            this.extra_data = ByteUtil.subArray(p, pos + 2,
                    MessageBuffer.toUnsignedShort(p[pos], p[pos + 1]));
        }
    }

    // Populate the reason header
    public void parseReasonHeader(byte[] data, int offset, int protocol_version) {
        this.reset();
        int text_length;
        this.m_file_name = ByteUtil.readString(data, offset + 1, 26).trim();
        // The date starts at 33, after the 6 reserved bytes that writeReasonEntry writes for
        // version 2 and up.
        this.file_date = ByteUtil.readString(data, offset + 33, 8);
        this.m_file_time = ByteUtil.readString(data, offset + 41, 10);

        this.destination = ByteUtil.readString(data, offset + 51, 25).trim();
        this.m_originator = ByteUtil.readString(data, offset + 76, 25).trim();
        this.m_creator = ByteUtil.readString(data, offset + 101, 25).trim();
        // The code is 2 ASCII digits and the text length 3 digits. Non-digits throw
        // NumberFormatException.
        this.reason_code = java.lang.Integer.parseInt(ByteUtil.readString(data, offset + 126, 2));
        text_length = java.lang.Integer.parseInt(ByteUtil.readString(data, offset + 128, 3));
        // The text starts at 131. A length of "012" reads 12 bytes, which puts the version 3 user
        // data length at 143.
        this.reason_text = ByteUtil.readString(data, offset + 131, text_length);

        if (protocol_version == 3) {
            int n = MessageBuffer.toUnsignedShort(data[offset + 131 + text_length], data[(offset + 131 + text_length) + 1]);
            this.user_data = ByteUtil.subArray(data, offset + 131 + text_length + 2, n);
            this.extra_data = ByteUtil.subArray(data, offset + 131 + text_length + 2 + n + 2,
                    MessageBuffer.toUnsignedShort(data[offset + 131 + text_length + 2 + n],
                            data[(offset + 131 + text_length + 2 + n) + 1]));
        }
    }


    // copy values from the information element to this object's
    // properties
    public void copyFrom(VirtualFileInfo info) {
        // The reason, creator and extra data keep their previous values. The user data array is
        // stored as returned by the getter.
        this.m_file_name = info.getFileName();
        this.file_date = info.getFileDate();
        this.m_file_time = info.getFileTime();
        this.reserved = info.getReserved();
        this.destination = info.getDestination();
        this.m_originator = info.getOriginator();
        this.user_data = info.getUserData();
    }

    public void writeEntry(MessageBuffer writer, int protocol_version,
                              Certificate2 certificate, Object context, boolean include_user_data) {
        writer.writeVarchar("E");
        writer.writeFixedString(this.m_file_name, 26, "Virtual File Name");
        if (protocol_version >= 2) {
            // 3 reserved bytes for version 2 and up, 9 below, so the date lands at 30 or 36 as
            // parseHeader reads it.
            writer.writeFixedString("", 3, "Reserved");
            writer.writeFixedString(this.file_date, 8, "Virtual File Date");
            writer.writeFixedString(this.m_file_time, 10, "Virtual File Time");

        } else {
            writer.writeFixedString("", 9, "Reserved");
            writer.writeFixedString(this.file_date, 6, "Virtual File Date");
            writer.writeFixedString(this.m_file_time, 6, "Virtual File Time");
        }
        // Written blank; parseHeader reads this slot as the reserved field.
        writer.writeFixedString("", 8, "User Data");

        writer.writeFixedString(this.destination, 25, "Destination");
        writer.writeFixedString(this.m_originator, 25, "Originator");

        if (protocol_version == 3) {
            if (include_user_data == true) {
                byte[] user_data = this.user_data;
                byte[] extra_data = this.extra_data;
                // Each block gets a 2-byte big-endian length holding only the low 16 bits, so
                // block lengths must stay under 65536. For example, 300 is written as 1, 44.
                writer.writeInt8((user_data.length >> 8) & 255);
                writer.writeInt8(user_data.length & 255);
                writer.write(user_data);
                writer.writeInt8((extra_data.length >> 8) & 255);
                writer.writeInt8(extra_data.length & 255);
                writer.write(extra_data);

            } else if (certificate != null) {
                // sign the serialized header and send the signature as extra data
                byte[] user_data = this.user_data;
                // The signature covers serializeHeader's output, not the bytes written above, and
                // is attached rather than detached.
                MessageSigner signer = new MessageSigner(null, context);
                signer.setIncludeCertificates(false);
                signer.config("IncludeHeaders=false");
                signer.config("IncludeInternalHeaders=false");
                signer.setSigningCertificate(certificate);
                signer.setInputBytes(this.serializeHeader(protocol_version));
                signer.setDetached(false);
                signer.sign();
                byte[] extra_data = signer.getOutputBytes();
                writer.writeInt8((user_data.length >> 8) & 255);
                writer.writeInt8(user_data.length & 255);
                writer.write(user_data);
                writer.writeInt8((extra_data.length >> 8) & 255);
                writer.writeInt8(extra_data.length & 255);
                writer.write(extra_data);
                // The signature is kept as extra data, so a later call with include_user_data
                // resends it.
                this.extra_data = extra_data;

            } else {
                // Four zero bytes are two zero lengths, and the fields are cleared to match what
                // was sent.
                byte[] trailer = new byte[4];
                writer.write(trailer);
                this.user_data = new byte[0];
                this.extra_data = new byte[0];
            }
        }
        else {
            // Make sure the header fields "User Data" and
            // "Extra Data" are emptied.
            this.user_data = new byte[0];
            this.extra_data = new byte[0];
        }
    }

    // write the reason entry information element
    public void writeReasonEntry(MessageBuffer writer, int protocol_version,
                                    Certificate2 certificate, Object context, boolean include_user_data) {
        // An empty creator takes the originator's value, and this object keeps that change.
        if (this.m_creator.length() == 0) {
            this.m_creator = this.m_originator;
        }
        if (this.reason_text == null) {
            this.reason_text = "";
        }
        byte[] reason;
        // The length field counts encoded bytes, not characters. It has 3 digits, so the text must
        // stay under 1000 bytes.
        reason = ByteUtil.toBytes(this.reason_text);
        writer.writeVarchar("N");
        writer.writeFixedString(this.m_file_name, 26, "Virtual File Name");
        if (protocol_version >= 2) {
            // 6 reserved bytes here, not 3, so the date lands at 33 as parseReasonHeader reads it.
            writer.writeFixedString("", 6, "Reserved");
            writer.writeFixedString(this.file_date, 8, "Virtual File Date");
            writer.writeFixedString(this.m_file_time, 10, "Virtual File Time");

        } else {
            writer.writeFixedString("", 9, "Reserved");
            writer.writeFixedString(this.file_date, 6, "Virtual File Date");
            writer.writeFixedString(this.m_file_time, 6, "Virtual File Time");
        }
        writer.writeFixedString(this.destination, 25, "Destination");
        writer.writeFixedString(this.m_originator, 25, "Originator");
        writer.writeFixedString(this.m_creator, 25, "Creator");
        writer.writeFixedNumber(this.reason_code, 2, "Reason code");
        writer.writeFixedNumber(reason.length, 3, "Reason text length");
        writer.write(reason);

        if (protocol_version == 3) {

            if (include_user_data == true) {
                byte[] user_data = this.user_data;
                byte[] extra_data = this.extra_data;
                writer.writeInt8((user_data.length >> 8) & 255);
                writer.writeInt8(user_data.length & 255);
                writer.write(user_data);
                writer.writeInt8((extra_data.length >> 8) & 255);
                writer.writeInt8(extra_data.length & 255);
                writer.write(extra_data);

            } else if (certificate != null) {
                // sign the serialized header and send the signature as extra data
                byte[] user_data = this.user_data;
                MessageSigner signer = new MessageSigner(null, context);
                signer.setIncludeCertificates(false);
                signer.config("IncludeHeaders=false");
                signer.config("IncludeInternalHeaders=false");
                signer.setSigningCertificate(certificate);
                // The reason code is non-zero for these entries, so while enabled the signed
                // header includes the creator.
                signer.setInputBytes(this.serializeHeader(protocol_version));
                signer.setDetached(false);
                signer.sign();
                byte[] extra_data = signer.getOutputBytes();
                writer.writeInt8((user_data.length >> 8) & 255);
                writer.writeInt8(user_data.length & 255);
                writer.write(user_data);
                writer.writeInt8((extra_data.length >> 8) & 255);
                writer.writeInt8(extra_data.length & 255);
                writer.write(extra_data);
                this.extra_data = extra_data;

            } else {
                byte[] trailer = new byte[4];
                writer.write(trailer);
                this.user_data = new byte[0];
                this.extra_data = new byte[0];
            }
        } else {
            // Make sure the header fields "User Data" and
            // "Extra Data" are emptied.
            this.user_data = new byte[0];
            this.extra_data = new byte[0];
        }

    }

}
