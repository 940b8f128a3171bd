package LorbeVel;

class DerSequenceParser extends Asn1Element {
    Asn1Integer headerParser = new Asn1Integer();
    ObjectIdentifier versionParser = new ObjectIdentifier();
    SerialField serialParser = new SerialField();
    Asn1Integer issuerParser = new Asn1Integer();
    ValidityField validityParser = new ValidityField();
    Asn1Sequence subjectKeyParser;
    boolean critical = false;
    Asn1Integer extensionParser;
    ContextField0 tag160Parser;
    ContextField1 tag161Parser;

    public DerSequenceParser() {
        // 48 is the tag this element expects.
        this.tag = 48;
    }

    @Override
    protected int parseContent(byte[] data, int offset) {
        // The five leading fields are mandatory and must be parsed in this order; each parse
        // returns the next offset.
        int pos = this.headerParser.parse(data, offset);
        int afterVersion = this.versionParser.parse(data, pos);
        int afterSerial = this.serialParser.parse(data, afterVersion);
        pos = this.issuerParser.parse(data, afterSerial);
        pos = this.validityParser.parse(data, pos);
        // The optional fields follow in a fixed tag order, so each is tried only once, after the
        // one before it.
        if(this.hasMore(data, pos) && this.peekTag(data, pos) == 48) {
            this.subjectKeyParser = new Asn1Sequence();
            pos = this.subjectKeyParser.parse(data, pos);
        }

        // optional BOOLEAN: skip tag and length, then read the value byte
        if(this.hasMore(data, pos) && this.peekTag(data, pos) == 1) {
            pos += 2;
            // Only a value byte of -1 counts as true; any other value leaves critical false.
            this.critical = data[pos] == -1;
            ++pos;
        }

        if(this.hasMore(data, pos) && this.peekTag(data, pos) == 2) {
            this.extensionParser = new Asn1Integer();
            pos = this.extensionParser.parse(data, pos);
        }

        if(this.hasMore(data, pos) && this.peekTag(data, pos) == 160) {
            this.tag160Parser = new ContextField0();
            pos = this.tag160Parser.parse(data, pos);
        }

        if(this.hasMore(data, pos) && this.peekTag(data, pos) == 161) {
            this.tag161Parser = new ContextField1();
            pos = this.tag161Parser.parse(data, pos);
        }

        // finish receives the offset just past the last field that was parsed.
        return this.finish(data, pos);
    }
}
