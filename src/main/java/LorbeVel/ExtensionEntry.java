package LorbeVel;

/**
 * X.509 Extension: a SEQUENCE of the extension's object identifier, whether it is critical (a
 * BOOLEAN, left out when false) and its value as an OCTET STRING.
 */
class ExtensionEntry extends Asn1Element {
    private String oid;
    private boolean critical;
    private byte[] value;

    public ExtensionEntry() {
        this.tag = 48;
    }

    public ExtensionEntry(String oid, byte[] value, boolean critical) {
        this();
        this.oid = oid;
        this.value = value;
        this.critical = critical;
    }

    public String getOid() {
        return oid;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    /** Reads the parts from the content octets once the element is decoded. */
    @Override
    protected void decodeOid() {
        DerReader reader = new DerReader(content);
        oid = reader.readOid();
        critical = reader.peekTag() == 1 && reader.readBoolean();
        value = reader.readOctetString();
    }

    @Override
    public void encode(DerOutput out) throws SshException {
        DerOutput sequence = new DerOutput();
        sequence.writeOid(oid);
        if (critical)
            sequence.writeElement(new byte[] { (byte) 0xFF }, 1);
        sequence.writeElement(value == null ? new byte[0] : value, 4);
        sequence.wrap(tag);
        out.write(sequence.toByteArray());
    }
}
