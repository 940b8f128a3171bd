package LorbeVel;

/**
 * A string and a byte array, read and written in that order inside one structure.
 */
class NamedBytes {

    public void read(DerReader pReader) {
        pReader.beginStructure();
        text = pReader.readString();
        bytes = pReader.readBytes();
        pReader.endStructure();
    }

    public void write(DerWriter pWriter) {
        pWriter.beginStructure();
        pWriter.writeString(text);
        pWriter.writeBytes(bytes);
        pWriter.endStructure();
    }

    public String text;
    public byte bytes[];

    public NamedBytes() {
        super();
        text = "";
        // Starts with an empty string and a shared default byte array.
        bytes = ConfigurableProcessor.DEFAULT_BYTES;
    }
}
