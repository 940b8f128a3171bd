package LorbeVel;

/**
 * SEQUENCE made of header, body and trailer. Tag 48 is the universal constructed SEQUENCE tag.
 */
class CompositeCodec extends Asn1Element {

    HeaderElement headerCodec = new HeaderElement();

    BodyElement bodyCodec = new BodyElement();

    TrailerElement trailerCodec = new TrailerElement();

    public CompositeCodec() {
        super();
        tag = 48;
    }

    @Override
    public void writeTo(DerOutput oStr) throws ParseException {
        // Bytes already captured are written back exactly as they were, without re-encoding.
        if (rawData != null) {
            oStr.writeRaw(rawData);
        } else {

            DerOutput out = new DerOutput();

            headerCodec.writeTo(out);
            bodyCodec.writeTo(out);
            trailerCodec.writeTo(out);

            // The tag is added only after all three parts have been written into the temporary
            // output.
            out.encodeTag(tag);

            oStr.write(out.toByteArray());

        }
    }

    @Override
    protected int decodeAt(byte[] bytes, int startAt) {
        startAt = headerCodec.decode(bytes, startAt);
        if (!headerCodec.complete) {
            return startAt;
        }

        startAt = bodyCodec.decode(bytes, startAt);
        if (!bodyCodec.complete) {
            return startAt;
        }

        startAt = trailerCodec.decode(bytes, startAt);
        if (!trailerCodec.complete) {
            return startAt;
        }

        return decodeRemainder(bytes, startAt);
    }

    byte[] rawData = null;

}
