package LorbeVel;

/**
 * X.509 OtherName (a GeneralName choice): the type's object identifier and its value, an explicit
 * [0] element kept as its DER encoding.
 */
class OtherName {
    public String typeId = "";
    public byte[] value = ConfigurableProcessor.EMPTY_BYTES;

    /** Reads the name tagged with the given (implicit) tag. */
    public void read(DerReader reader, int tag) {
        reader.readStart(tag);
        this.typeId = reader.readOid();
        reader.readStart(0xA0);
        this.value = reader.readRawBytes();
        reader.readEnd();
        reader.readEnd();
    }

    public void encode(DerWriter writer, int tag) {
        writer.writeStart(tag);
        writer.writeOid(this.typeId);
        writer.writeStart(0xA0);
        writer.writeRawBytes(this.value);
        writer.writeEnd();
        writer.writeEnd();
    }
}
