package LorbeVel;

class PairedEncoder extends Asn1Element {

    FixedWriteOp leftBuffer = new FixedWriteOp();
    FixedWriteOp rightBuffer = new FixedWriteOp();

    public PairedEncoder() {
        // Tag 48 is the DER SEQUENCE tag, 0x30 with the constructed bit set.
        tag = 48;
    }

    @Override
    public void encode(DerOutput registers) throws SshException {

        // Both halves are encoded into a scratch buffer first, so the wrapper can prefix their
        // total length.
        DerOutput pair = new DerOutput();

        leftBuffer.encode(pair);
        rightBuffer.encode(pair);

        pair.wrap(tag);
        registers.write(pair.toByteArray());
    }

    @Override
    protected int decode(byte[] buffer, int offset) {

        // Decoding is resumable. If either half is incomplete, it returns the offset reached and
        // waits for more bytes.
        offset = leftBuffer.read(buffer, offset);
        if (!leftBuffer.complete) {
            return offset;
        }

        offset = rightBuffer.read(buffer, offset);
        if (!rightBuffer.complete) {
            return offset;
        }

        return finishDecode(buffer, offset);
    }
}
