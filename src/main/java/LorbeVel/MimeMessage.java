package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class MimeMessage extends AddressBase {
    private static final byte[] DEFAULT_BYTES = new byte[0];

    private String dispositionNotification = "";
    private String textBody = "";

    private String receivedMic = "";

    private String originalMessageId = "";

    private String headers = "";

    private byte[] body = null;

    private String result = "";

    private boolean multipartSigned = false;
    private String protocol = "";

    private Vector parts = new Vector();
    private int partIndex = 0;

    public MimeMessage() {
        body = DEFAULT_BYTES;
    }

    MimeMessage(String messageHeaders, byte[] messageBody, boolean supportCompression) {
        // A compressed body is inflated before parsing, and its Content-Encoding is removed and
        // Content-Length reset so the headers match the new body.
        if (supportCompression && !ByteUtil.isEmpty(messageHeaders)) {
            Vector coreHeaders = new Vector();
            HttpHeaders.parseInto(coreHeaders, messageHeaders);

            ResponseHeader contentEncodingHeader = HttpHeaders.findHeader(coreHeaders, "Content-Encoding");
            if (contentEncodingHeader != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                if (AS2Sender.decompress(messageBody, contentEncodingHeader.getValue(), output)) {
                    messageBody = output.toByteArray();

                    coreHeaders.removeElement(contentEncodingHeader);

                    ResponseHeader contentLengthHeader = HttpHeaders.findHeader(coreHeaders, "Content-Length");
                    if (contentLengthHeader != null) {
                        contentLengthHeader.setValue("" + messageBody.length);
                    }
                    messageHeaders = HttpHeaders.format(coreHeaders);
                }
            }
        }

        headers = messageHeaders;
        body = messageBody;

        BatchRequestBuilder worker = new BatchRequestBuilder(null, new Object());
        worker.setHeaders(headers);
        worker.setBody(body);
        worker.parse();
        headers = worker.getHeaderText();

        parts.clear();
        parts.addAll(worker.getParsedParts());

        multipartSigned = headers.toLowerCase().indexOf("multipart/signed") != -1;
        // For multipart/signed, the protocol parameter is read and parsing then goes on into the
        // first part, which holds the signed content.
        if (multipartSigned) {
            protocol = "";

            Vector coreHeaders = new Vector();
            HttpHeaders.parseInto(coreHeaders, headers);
            String contentType = HttpHeaders.getHeaderValue(coreHeaders, "Content-Type");
            Vector params = ContentTypeParams.parse(contentType.substring(contentType.indexOf(";") + 1));
            for (int index = 0; index < params.size(); index++) {
                ContentTypeParams param = (ContentTypeParams) params.elementAt(index);
                if (param.matches("protocol")) {
                    protocol = param.getValue();
                }
            }
            worker.decodePart(0);
            MimePart part = worker.getPart(0);
            worker.setHeaders(part.getHeaders());
            worker.setBody(part.getBody());
            worker.parse();
        }

        for (int index = 0; index < worker.getParts().size(); index++) {
            worker.decodePart(index);
        }

        for (int index = 0; index < worker.getParts().size(); index++) {
            if (worker.getPart(index).getContentType().toLowerCase().startsWith("text/")) {
                textBody = ByteUtil.bytesToString(worker.getPart(index).getBody());
                break;
            }
        }
        for (int index = 0; index < worker.getParts().size(); index++) {
            if (worker.getPart(index).getContentType().toLowerCase().equals("message/disposition-notification")) {
                dispositionNotification = ByteUtil.bytesToString(worker.getPart(index).getBody());
                break;
            }
        }

        Vector headers = new Vector();
        // An empty or missing disposition notification yields empty MIC and message-ID values.
        HttpHeaders.parseInto(headers, dispositionNotification);
        receivedMic = HttpHeaders.getHeaderValue(headers, "Received-Content-MIC");
        String temp = HttpHeaders.getHeaderValue(headers, "Original-Message-ID");

        int start = 0;
        int end = temp.length();
        // Angle brackets are stripped from the message ID, e.g. "<abc@x>" becomes "abc@x"; both
        // trims depend on the opening "<".
        if (temp.startsWith("<")) {
            start++;
        }
        if (temp.startsWith("<")) {
            end--;
        }
        originalMessageId = temp.substring(start, end);
    }

    public String getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public String getDispositionNotification() {
        return dispositionNotification;
    }

    public String getOriginalMessageId() {
        return originalMessageId;
    }

    public boolean isMultipartSigned() {
        return multipartSigned;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setResult(String value) {
        result = value;
    }

    public String getResult() {
        return result;
    }
}
