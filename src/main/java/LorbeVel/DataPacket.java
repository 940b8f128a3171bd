package LorbeVel;

class DataPacket extends Asn1Element {

    EmptyAdapter headerPart = new EmptyAdapter();
    FixedWriteOp bodyPart = new FixedWriteOp();
    FixedWriteOp columnPart = new FixedWriteOp();
    FixedWriteOp typePart = new FixedWriteOp();
    FixedWriteOp lengthPart = new FixedWriteOp();
    FixedWriteOp valuePart = new FixedWriteOp();
    FixedWriteOp nullPart = new FixedWriteOp();
    FixedWriteOp flagPart = new FixedWriteOp();
    FixedWriteOp tailPart = new FixedWriteOp();
    OptionalField extraPart = new OptionalField();
    private boolean verified = false;

    public DataPacket() {
        // 48 is the DER SEQUENCE constructed tag.
        tag = 48;
    }

    @Override
    public void writeTo(DerOutput out) throws SshException {
        // Fields are written in a fixed order that readFrom decodes in the same order.
        DerOutput tempOutput = new DerOutput();
        headerPart.writeTo(tempOutput);
        bodyPart.writeTo(tempOutput);
        columnPart.writeTo(tempOutput);
        typePart.writeTo(tempOutput);
        lengthPart.writeTo(tempOutput);
        valuePart.writeTo(tempOutput);
        nullPart.writeTo(tempOutput);
        flagPart.writeTo(tempOutput);
        tailPart.writeTo(tempOutput);
        if (extraPart.isPresent()) {
            // The optional trailing field uses context tag 160 ([0], constructed).
            extraPart.setTag(160);
            extraPart.writeTo(tempOutput);
        }
        // Write the actual sequence
        tempOutput.encloseIn(tag);
        out.writeBytes(tempOutput.toByteArray());
    }

    @Override
    protected int readFrom(byte[] in, int pos) {
        // Decoding stops at the first field that fails and returns the position it reached.
        int i = headerPart.decode(in, pos);
        if (!headerPart.decoded) {
            return i;
        }
        i = bodyPart.decode(in, i);
        if (!bodyPart.decoded) {
            return i;
        }
        i = columnPart.decode(in, i);
        if (!columnPart.decoded) {
            return i;
        }
        i = typePart.decode(in, i);
        if (!typePart.decoded) {
            return i;
        }
        i = lengthPart.decode(in, i);
        if (!lengthPart.decoded) {
            return i;
        }
        i = valuePart.decode(in, i);
        if (!valuePart.decoded) {
            return i;
        }
        i = nullPart.decode(in, i);
        if (!nullPart.decoded) {
            return i;
        }
        i = flagPart.decode(in, i);
        if (!flagPart.decoded) {
            return i;
        }
        i = tailPart.decode(in, i);
        if (!tailPart.decoded) {
            return i;
        }
        if (!verified) {
            // Input that ends right after the fixed fields has no optional field.
            if (i >= in.length) {
                return finishDecode(in, i);
            }
            checkVersion(in, i);
        }
        if (extraPart.isPresent()) {
            i = extraPart.decode(in, i);
        }
        return finishDecode(in, i);
    }

    private void checkVersion(byte[] in, int i) {
        // The optional field is taken to be present only when the next tag is 160; the check runs
        // once per packet.
        if (tagAt(in, i) == 160) {
            extraPart.setPresent(true);
        }
        verified = true;
    }
}
