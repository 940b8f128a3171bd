package LorbeVel;

import java.util.Vector;

/**
 * X.509 GeneralName choice; at most one field is expected to be set, and decode fills exactly one.
 */
class GeneralName {
    public OtherName otherName = null;
    public String rfc822Name = null;
    public String dNSName = null;
    public PayloadRecord x400Address = null;
    public DefaultContext directoryName = null;
    public ByteBlockEntry ediPartyName = null;
    public String uniformResourceIdentifier = null;
    public String iPAddress = null;
    public String registeredID = null;

    public GeneralName() {
    }

    public void decode(DerReader reader) {
        // Tags are context-specific: 0x80 to 0x88 are primitive and 0xA0 to 0xA5 are constructed.
        // Tags 0x80 and 0x87 are not handled.
        int tag = reader.readTag();
        switch (tag) {
            case 129:
                this.rfc822Name = reader.readString();
                return;
            case 130:
                this.dNSName = reader.readString();
                return;
            case 134:
                this.uniformResourceIdentifier = reader.readString();
                return;
            case 135:
                this.iPAddress = new String(reader.readBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
                return;
            case 136:
                this.registeredID = reader.readOid();
                return;
            case 160:
                this.otherName = new OtherName();
                this.otherName.read(reader, tag);
                return;
            case 163:
                this.x400Address = new PayloadRecord();
                this.x400Address.read(reader, tag);
                return;
            case 164:
                // directoryName is an explicit tag, so the Name is read inside its own start and
                // end markers.
                reader.readStart(tag);
                this.directoryName = new DefaultContext();
                this.directoryName.read(reader);
                reader.readEnd();
                return;
            case 165:
                this.ediPartyName = new ByteBlockEntry();
                this.ediPartyName.read(reader, tag);
                return;
            default:
                // Any unrecognised tag aborts the decode of the whole sequence.
                throw new SshException(446, "Unsupported GeneralName tag " + tag);
        }
    }

    public void encode(DerWriter writer) {
        // The first non-null field, in this order, is the only one encoded; other fields are
        // ignored.
        if (this.otherName != null) {
            this.otherName.encode(writer, 160);
        } else if (this.rfc822Name != null) {
            writer.write(129, StringUtil.toBytes(this.rfc822Name));
        } else if (this.dNSName != null) {
            writer.write(130, StringUtil.toBytes(this.dNSName));
        } else if (this.x400Address != null) {
            this.x400Address.write(writer, 163);
        } else if (this.directoryName != null) {
            writer.writeStart(164);
            this.directoryName.write(writer);
            writer.writeEnd();
        } else if (this.ediPartyName != null) {
            this.ediPartyName.write(writer, 165);
        } else if (this.uniformResourceIdentifier != null) {
            writer.write(134, StringUtil.toBytes(this.uniformResourceIdentifier));
        } else if (this.iPAddress != null) {
            writer.write(135, StringUtil.asciiBytes(this.iPAddress));
        } else {
            if (this.registeredID == null) {
                // A GeneralName with every field null cannot be encoded.
                throw new SshException(445, "GeneralName must be specified.");
            }

            writer.write(136, DerWriter.encodeOid(this.registeredID));
        }

    }

    public static void decodeSequence(DerReader reader, Vector<GeneralName> results) {
        // 48 is the universal SEQUENCE tag (0x30).
        decodeSequenceTagged(reader, 48, results);
    }

    public static void decodeSequenceTagged(DerReader reader, int tag, Vector<GeneralName> results) {
        reader.readStart(tag);

        // Decodes items until the enclosing element is used up; an empty sequence adds nothing to
        // results.
        while (reader.hasMore()) {
            GeneralName item = new GeneralName();
            item.decode(reader);
            results.add(item);
        }

        reader.readEnd();
    }

    public static void encodeSequence(Vector<GeneralName> items, DerWriter writer) {
        encodeSequenceTagged(items, 48, writer);
    }

    public static void encodeSequenceTagged(Vector<GeneralName> items, int tag, DerWriter writer) {
        writer.writeStart(tag);

        for (int c = 0; c < items.size(); ++c) {
            items.get(c).encode(writer);
        }

        writer.writeEnd();
    }
}
