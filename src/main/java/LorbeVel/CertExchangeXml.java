package LorbeVel;

import java.util.Vector;

/**
 * Builds the XML for a certificate exchange request or response; the request id and timestamp are
 * made once and reused.
 */
class CertExchangeXml {
    private TextBuffer3 requestIdBuilder = new TextBuffer3();

    private TextBuffer3 partnerName = new TextBuffer3();

    private TextBuffer3 timestampHolder = new TextBuffer3();

    private Vector entries = new Vector();

    private boolean signed = true;

    public CertExchangeXml() {
    }

    /**
     * The id is generated on first use and kept, so the request and the response carry the same
     * requestId.
     */
    public String getRequestId() {
        if (requestIdBuilder.length() == 0)
            requestIdBuilder.set(currentDate());

        return requestIdBuilder.get();
    }

    public Vector getEntries() {
        return entries;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setPartnerName(String value) {
        partnerName.set(value);
    }

    public void setSigned(boolean value) {
        signed = value;
    }

    /**
     * Each entry must be a SerialFormatter; any other type fails the cast at build time.
     */
    public String buildRequestXml() throws SshException {
        StringBuffer buffer = new StringBuffer();

        buffer.append("<?xml version=\"1.0\" standalone=\"yes\"?>\r\n");
        buffer.append("<EDIINTCertificateExchangeRequest\r\n");
        buffer.append("   xmlns=\"urn:ietf:params:xml:ns:ediintcertificateexchange\"\r\n");
        buffer.append("   xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\r\n");
        buffer.append("   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
        buffer.append("   requestId=\"" + getRequestId() + "\">\r\n");
        buffer.append("  <TradingPartnerInfo>\r\n");
        // The partner name goes into the XML as given, with no escaping.
        buffer.append("    <Name qualifier=\"AS2\">" + partnerName.get() + "</Name>\r\n");
        buffer.append("    <MessageOriginated>\r\n");
        buffer.append("      " + getTimestamp() + "\r\n");
        buffer.append("    </MessageOriginated>\r\n");
        buffer.append("  </TradingPartnerInfo>\r\n");

        // Entries are written in insertion order, each in signed or unsigned form.
        for (int i = 0; i < entries.size(); i++) {
            SerialFormatter e = (SerialFormatter) entries.get(i);
            buffer.append(e.toRequestXml(signed));
        }

        buffer.append("</EDIINTCertificateExchangeRequest>");

        return buffer.toString();
    }

    public String buildResponseXml() throws SshException {
        StringBuffer buffer = new StringBuffer();

        // Unlike the request, the response prolog has no standalone attribute and the document
        // ends with CRLF.
        buffer.append("<?xml version=\"1.0\"?>\r\n");
        buffer.append("<EDIINTCertificateExchangeResponse\r\n");
        buffer.append("   xmlns=\"urn:ietf:params:xml:ns:ediintcertificateexchange\"\r\n");
        buffer.append("   xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\r\n");
        buffer.append("   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
        buffer.append("   requestId=\"" + getRequestId() + "\">\r\n");
        buffer.append("  <TradingPartnerInfo>\r\n");
        buffer.append("    <Name qualifier=\"AS2\">" + partnerName.get() + "</Name>\r\n");
        buffer.append("    <MessageOriginated>\r\n");
        buffer.append("      " + getTimestamp() + "\r\n");
        buffer.append("    </MessageOriginated>\r\n");
        buffer.append("  </TradingPartnerInfo>\r\n");

        for (int i = 0; i < entries.size(); i++) {
            SerialFormatter e = (SerialFormatter) entries.get(i);
            buffer.append(e.toResponseXml(signed));
        }

        buffer.append("</EDIINTCertificateExchangeResponse>\r\n");

        return buffer.toString();
    }

    private String getTimestamp() {
        // The first call fixes the timestamp, so later documents from this object reuse the same
        // time.
        if (timestampHolder.length() == 0) {
            DateFormatter formatter = new DateFormatter();
            // The pattern uses HH, the 24-hour clock, and then adds the zone offset.
            String stamp = formatter.format("yyyy-MM-dd'T'HH:mm:ss");
            stamp += formatter.zoneOffset();

            timestampHolder.set(stamp);
            return timestampHolder.get();
        }

        return timestampHolder.get();
    }

    public static String currentDate() {
        return StringUtil.uniqueId();
    }
}
