package LorbeVel;

/**
 * Forwards an HTTP response body to the ResponseParser, picking the charset from headers and
 * turning failures into a stored error.
 */
public class HttpResponseHandler implements CharWriter, ExtendedResult {
    private ResponseParser reader = null;

    private HttpRequestExecutor writer = null;

    private String charset = "utf-8";

    private String headerName = null;

    private String headerValue = null;

    /**
     * Stays true unless a required header is given; then it becomes true only when that header
     * arrives with the exact value.
     */
    private boolean headerMatched = true;

    public ConnectorException error = null;

    private StreamDecoder decoder = null;

    private boolean textContent = false;

    public HttpResponseHandler(ResponseParser reader, HttpRequestExecutor writer, String requiredHeader) {
        this.reader = reader;
        this.writer = writer;
        this.writer.setListener(this);

        if (!StringUtils.isNullOrEmpty(requiredHeader)) {
            // The required header must be written as "Name: value"; without a colon, substring
            // throws.
            this.headerName = requiredHeader.substring(0, requiredHeader.indexOf(':'));
            this.headerValue = requiredHeader.substring(requiredHeader.indexOf(':') + 1).trim();

            headerMatched = false;
        }
    }

    public void setCharset(String value) {
        charset = value;
    }

    @Override
    public void onConnected(int statusCode, String description) {
    }

    @Override
    public void onConnectionStatus(String event, int statusCode, String description) {
    }

    @Override
    public void onDisconnected(int statusCode, String description) {
        // The first error recorded is kept; a non-zero status on disconnect only counts when
        // nothing failed before.
        if (error == null && statusCode != 0)
            error = ErrorFactory2.create(
                    new ErrorBuilder.Builder()
                            .setMessage(description)
                            .setCode(0)
                            .setCategory(ErrorCategory.DATA_SOURCE)
                            .addProperty("exception.code", statusCode + "")
                            .build());
    }

    @Override
    public void onEndTransfer(int direction) {
        // Direction 1 is the incoming body; the parser is completed once that transfer ends.
        if (error == null && direction == 1) {
            try {
                reader.complete();
            } catch (ConnectorException ce) {
                error = ce;
            }
        }
    }

    @Override
    public void onMessage(int errorCode, String description) {
    }

    @Override
    public void onError(int level, String message, String logType) {
    }

    @Override
    public void onHeader(String name, String value) {
        if (name.equalsIgnoreCase("Content-Type")) {
            // The value is lowercased, so the charset and content type passed on are lowercase
            // too.
            value = value.toLowerCase();

            if (value.indexOf("charset=") > 0) {
                // The charset runs from the text after "charset=" up to the first space or
                // semicolon, e.g. "text/xml; charset=utf-8; x" gives "utf-8".
                charset = value.substring(value.indexOf("charset=") + 8);

                if (charset.indexOf((int) ' ') > 0)
                    charset = charset.substring(0, charset.indexOf((int) ' '));

                if (charset.indexOf(';') > 0)
                    charset = charset.substring(0, charset.indexOf(';'));
            }

            textContent = StringUtils.contains(value, "text/plain", true);

            reader.setCharset(charset);
            reader.setContentType(value);
        } else if (name.equalsIgnoreCase("OData-Version") || name.equalsIgnoreCase("DataServiceVersion")) {
            try {
                reader.setProtocolVersion(value);
            } catch (ConnectorException ce) {
                error = ce;
            }
        }

        // Header names are matched ignoring case, like Content-Type above, and values
        // must match exactly.
        if (!StringUtils.isNullOrEmpty(headerName) && name.equalsIgnoreCase(headerName)) {
            if (headerValue.equals(value))
                headerMatched = true;
        }
    }

    @Override
    public void onRedirect(String location, boolean[] accept) {
    }

    @Override
    public void write(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    }

    @Override
    public void onStartTransfer(int direction) {
    }

    @Override
    public void onStatusLine(String httpVersion, int statusCode, String description) {
    }

    @Override
    public void onData(int direction, long bytesTransferred, int percentDone, byte[] responseBody) {
        // Validate against required header
        if (!headerMatched && error == null)
            error = Messages.formatError("Could not find the required [{0}: {1}]", headerName, headerValue);

        if (error == null && direction == 0x1) {
            try
            {
                if (decoder == null)
                    decoder = new StreamDecoder(charset, this);

                decoder.decode(responseBody, 0, responseBody.length);

                // A plain-text body with a non-2xx status other than 101 becomes the error, with
                // the result code in brackets.
                if (textContent && writer.getStatusCode() / 100 != 2 && writer.getStatusCode() != 101)
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append("[").append(writer.getStatusCode()).append("]");
                    builder.append(" ").append(StringUtils.bytesToString(responseBody, 0, responseBody.length));

                    error = Messages.error(builder.toString());
                }
            }
            catch (Exception cause)
            {
                error = ErrorFactory2.wrap(cause);
            }
        }
    }

    @Override
    public void write(char[] value, int offset, int length) throws Exception {
        // Decoded characters go straight on to the response parser.
        reader.characters(value, offset, length);
    }
}
