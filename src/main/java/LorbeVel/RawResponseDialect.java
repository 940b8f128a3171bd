package LorbeVel;

/**
 * Gathers character data and, on finish, writes it as one attribute, named "response" unless
 * configured otherwise.
 */
public class RawResponseDialect extends OutputHandler {
    protected TextBuffer textBuffer = new TextBuffer();
    private boolean emitEnabled = true;
    private final Encoding encoding;
    private final String responseAttr;

    public RawResponseDialect(ConfigSession source) throws ODataException {
        super(source);
        this.encoding = parseEncoding(source.getProperty("RawResponseDialect_Encoding_Option"));
        // An empty or missing option falls back to RESPONSE_ATTR.
        this.responseAttr = StringUtils.isEmpty(source
                .getProperty("RawResponseDialect_Response_Attr_Option")) ? RESPONSE_ATTR : source
                .getProperty("RawResponseDialect_Response_Attr_Option");
    }

    public static String RESPONSE_ATTR = "response";

    public void setEmitEnabled(boolean value) {
        emitEnabled = value;
    }

    @Override
    public void writeString(String data) {}

    @Override
    public void openSource(ConfigSession source) throws ODataException {}

    @Override
    public void writeValue(Object data) {}

    @Override
    public void start() throws ODataException {}

    @Override
    public void writeChars(char[] ch, int start, int length) throws Exception {
        textBuffer.append(new String(ch, start, length));
    }

    @Override
    public void finish() throws ODataException {
        // When emitting is disabled, finish writes nothing and the gathered text is dropped.
        if (emitEnabled) {
            source.getSettings().setReadOnly(true);
            source.writeAttribute(responseAttr, readContent());
            source.flush();
        }
    }

    private String readContent() throws ProtocolException {
        // Only a case-insensitive "Base64" setting encodes the text. Any other value leaves it
        // plain.
        return encoding == Encoding.BASE_64 ? StringUtils.toBase64(textBuffer.getText()) : textBuffer.getText();
    }

    private Encoding parseEncoding(String value) {
        if (StringUtils.equalsIgnoreCase(value, "Base64")) {
            return Encoding.BASE_64;
        } else {
            return Encoding.NONE;
        }
    }

    enum Encoding {
        NONE,
        BASE_64
    }
}
