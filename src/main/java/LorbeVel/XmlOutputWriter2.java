package LorbeVel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Reads XML through the header parser and writes XML through the writer. Log callbacks go to the
 * first constructor argument only when it is a ProgressListener.
 */
public class XmlOutputWriter2 extends ConfigurableProcessor implements LoggerCallback, XmlListener {
    private AbstractHeader header;
    private XmlWriter3 writer;

    private XmlDeclaration outputOptions = new XmlDeclaration();
    private String content = "";
    private StringBuilder buffer = new StringBuilder();
    private String inputPath = "";
    private String outputPath = "";
    private boolean overwrite;
    private boolean inputOpened = false;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private boolean closeInputAfter = true;
    private boolean closeOutputAfter = true;
    private boolean initialized = false;

    private boolean includeXmlDecl = true;
    private ProgressListener listener = null;

    public XmlOutputWriter2(Object provider0, Object provider) {
        super(provider);
        if (provider0 instanceof ProgressListener) {
            listener = (ProgressListener) provider0;
        }
        header = new AbstractHeader(this, provider);
        writer = new XmlWriter3(this, provider);

        // reset() declares SshException, so the constructor swallows it and construction still
        // completes.
        try {
            reset();
        } catch (SshException e) {
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        header.setEnabled(enabled);
        writer.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setAutoFlushOption(boolean value) {
        header.setAutoFlushOption(value);
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getOutput() {
        return StringUtil.fromBytes(writer.toByteArray());
    }

    public void setBufferContent(String buffer) {
        this.buffer = new StringBuilder();
        this.buffer.append(buffer);
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setOverwrite(boolean value) {
        this.overwrite = value;
    }

    public void setAutoFlush(boolean value) {
        header.setAutoFlush(value);
    }

    public int getLineCount() {
        return header.getLineCount();
    }

    public Vector getElements() {
        return header.getElements();
    }

    public String getPrefix() {
        return header.getPrefix();
    }

    /**
     * Any non-empty value throws error 702. Empty or null is accepted and ignored.
     */
    public void setUnsupportedCharset(String value0) {
        if (!StringUtil.isEmpty(value0)) {
            throw new SshException(702, "Not yet implemented.");
        }
    }

    public String getEncoding() {
        return header.getEncoding();
    }

    public String getTransform() {
        return header.getTransform();
    }

    public void appendRaw(String value) throws SshException {
        header.appendRaw(value);
    }

    public String getRaw() {
        return header.getRaw();
    }

    public String getTag() {
        return header.getTag();
    }

    public void addText(String entry) {
        header.addText(entry);
    }

    public void setUnsupportedFlag(String value) {
        if (!StringUtil.isEmpty(value)) {
            throw new SshException(702, "Not yet implemented.");
        }
    }

    public void setUnsupportedMode(String value) {
        if (!StringUtil.isEmpty(value)) {
            throw new SshException(702, "Not yet implemented.");
        }
    }

    public Vector getAttributes() {
        return header.getAttributes();
    }

    /**
     * Clears paths, options and both helpers. closeInputAfter, closeOutputAfter, the streams and
     * the listener are kept across a reset.
     */
    public void reset() throws SshException {
        content = "";
        buffer = new StringBuilder();
        inputPath = "";
        outputPath = "";
        outputOptions.reset();
        overwrite = false;
        inputOpened = false;
        initialized = false;
        includeXmlDecl = true;
        header.reset();
        writer.reset();
    }

    /**
     * Input comes from the file at inputPath if one is set, else from a stream set earlier, else
     * from the content string. A file path wins over a stream.
     */
    public void readInput() throws SshException {
        if (inputStream != null || lengthOf(inputPath) > 0) {
            try {
                header.reset();
                if (lengthOf(inputPath) > 0) {
                    inputStream = new FileInputStream(inputPath);
                    inputOpened = true;
                } else {
                    // A caller-supplied stream is closed afterwards only when
                    // CloseInputStreamAfterProcess is true. A file this method opened itself is
                    // always closed.
                    inputOpened = closeInputAfter;
                }

                BufferedReader reader = CommonUtil.openReader(inputStream, Base64Codec.defaultCharset());
                // Reads in 131072-char chunks, and each chunk is parsed as it arrives, so the
                // header parser must accept input in pieces.
                char[] buffer0 = new char[131072];
                int length;
                while ((length = reader.read(buffer0, 0, buffer0.length)) > 0) {
                    String content = new String(buffer0, 0, length);
                    // drop a leading byte order mark
                    if (content.startsWith("\uFEFF")) {
                        content = content.substring(1);
                    }
                    header.parse(content);
                }
            } catch (IOException e) {
                throw new SshException(305, "Can't read file \"" + inputPath + "\": " + SshException.describe(e));
            } finally {
                // inputStream is nulled after closing, so the next readInput without a path falls
                // back to content.
                if (inputOpened && inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                    inputStream = null;
                }
            }
        } else {
            header.parse(content);
        }
    }

    /**
     * Every write method calls prepareOutput first, so file, stream and declaration settings are
     * fixed by the first write and later changes are ignored until reset.
     */
    public void setComment(String tag, String value) throws SshException {
        prepareOutput();
        writer.startElement(tag, value);
    }

    public void finish() throws SshException {
        prepareOutput();
        writer.endElement();
    }

    public void writeTag(String tag, String event, String value) throws SshException {
        prepareOutput();
        writer.writeAttribute(tag, event, value);
    }

    public void writeNamed(String tag, String event, String value) throws SshException {
        prepareOutput();
        writer.writeElement(tag, event, value);
    }

    public void writeText(String value) throws SshException {
        prepareOutput();
        writer.writeText(value);
    }

    public void setOutputStream(OutputStream output) {
        outputStream = output;
    }

    public boolean hasNode(String value) {
        return header.hasXPath(value);
    }

    public boolean hasAttribute(String value) {
        return header.hasAttribute(value);
    }

    public String lookupNamespace(String value) {
        return header.lookupNamespace(value);
    }

    /**
     * A valueless entry reads the setting back as a string, and an entry with a value sets it.
     * Setters fall through and return "". Names not handled here go to the superclass.
     */
    @Override
    protected String configure(ParameterToken entry) throws SshException {
        if (entry.nameEquals("HTMLComments") || entry.nameEquals("ErrorOnEmptyAttr") || entry.nameEquals("CheckPendingException") || entry.nameEquals("CurrentElementOffset") || entry.nameEquals("ValidateLessThanSign") || entry.nameEquals("AllowReservedCharacters")) {
            return header.configure(entry);

        } else if (entry.nameEquals("IgnoreBadAttributePrefixes")) {
            if (entry.isValueless()) {
                return header.isIgnoreBadAttributePrefixes() + "";
            } else {
                header.setIgnoreBadAttributePrefixes(entry.asBoolean());
            }

        } else if (entry.nameEquals("IgnoreBadElementPrefixes")) {
            if (entry.isValueless()) {
                return header.isIgnoreBadElementPrefixes() + "";
            } else {
                header.setIgnoreBadElementPrefixes(entry.asBoolean());
            }

        } else if (entry.nameEquals("CacheContent")) {
            if (entry.isValueless()) {
                return header.isCacheContent() + "";
            } else {
                header.setCacheContent(entry.asBoolean());
            }

        } else if (entry.nameEquals("ResolveXPathOnSet")) {
            if (entry.isValueless()) {
                return header.isResolveXPathOnSet() + "";
            } else {
                header.setResolveXPathOnSet(entry.asBoolean());
            }

        } else if (entry.nameEquals("CustomNamespace")) {
            if (entry.isValueless()) {
                return "";
            } else {
                header.setCustomNamespace(entry.getValue());
            }

        } else if (entry.nameEquals("PreserveWhitespace")) {
            if (entry.isValueless()) {
                return header.isPreserveWhitespace() + "";
            } else {
                header.setPreserveWhitespace(entry.asBoolean());
            }

        } else if (entry.nameEquals("HasXPath")) {
            // HasXPath is a query, not a setting: its value is the path to test.
            if (!entry.isValueless()) {
                return header.hasXPath(entry.getValue()) + "";
            } else {
                return super.configure(entry);
            }

        } else if (entry.nameEquals("XPathCaseSensitive")) {
            return header.configure(entry);

        } else if (entry.nameEquals("AllowLeadingDigit")) {
            if (entry.isValueless()) {
                return header.isAllowLeadingDigit() + "";
            } else {
                header.setAllowLeadingDigit(entry.asBoolean());
            }

        } else if (entry.nameEquals("FlushOnEOL")) {
            if (entry.isValueless()) {
                return header.isFlushOnEOL() + "";
            } else {
                header.setFlushOnEOL(entry.asBoolean());
            }

        } else if (entry.nameEquals("XContents")) {
            if (entry.isValueless()) {
                return header.getXContents();
            } else {
                return super.configure(entry);
            }

        } else if (entry.nameEquals("CloseInputStreamAfterProcess")) {
            if (entry.isValueless()) {
                return closeInputAfter + "";
            } else {
                closeInputAfter = entry.asBoolean();
            }

        } else if (entry.nameEquals("CloseStream") || entry.nameEquals("CloseOutputStreamAfterProcess")) {
            if (entry.isValueless()) {
                return closeOutputAfter + "";
            } else {
                closeOutputAfter = entry.asBoolean();
            }

        } else if (entry.nameEquals("QuoteChar")) {
            if (entry.isValueless()) {
                return writer.getQuoteChar() + "";
            } else {
                // Only the first character of the value is used, and an empty value throws from
                // charAt.
                writer.setQuoteChar(entry.getValue().charAt(0));
            }

        } else if (entry.nameEquals("EOL")) {
            if (entry.isValueless()) {
                return "" + writer.getNewLine();
            } else {
                writer.setNewLine(entry.getValue());
            }

        } else if (entry.nameEquals("IncludeXMLDeclaration")) {
            if (entry.isValueless()) {
                return includeXmlDecl + "";
            } else {
                includeXmlDecl = entry.asBoolean();
            }

        } else if (entry.nameEquals("Indent")) {
            if (entry.isValueless()) {
                return "" + writer.getIndent();
            } else {
                writer.setIndent(entry.getValue());
            }

        } else if (entry.nameEquals("ExtraSpaceChars")) {
            if (entry.isValueless()) {
                return header.getExtraSpaceChars() + "";
            } else {
                header.setExtraSpaceChars(entry.getValue());
            }

        } else if (entry.nameEquals("ExtraNameChars")) {
            if (entry.isValueless()) {
                return header.getExtraNameChars() + "";
            } else {
                header.setExtraNameChars(entry.getValue());
            }

        } else if (entry.nameEquals("Offset")) {
            if (entry.isValueless()) {
                return header.getOffset() + "";
            }

        } else if (entry.nameEquals("IncludeElementPrefix")) {
            if (entry.isValueless()) {
                return header.isIncludeElementPrefix() + "";
            } else {
                header.setIncludeElementPrefix(entry.asBoolean());
            }

        } else if (entry.nameEquals("DisableEvalEntityEvent")) {
            if (entry.isValueless()) {
                return header.isDisableEvalEntityEvent() + "";
            } else {
                header.setDisableEvalEntityEvent(entry.asBoolean());
            }

        } else if (entry.nameEquals("FireAttributeEvent")) {
            if (entry.isValueless()) {
                return header.isFireAttributeEvent() + "";
            } else {
                header.setFireAttributeEvent(entry.asBoolean());
            }

        } else if (entry.nameEquals("StringProcessingOptions")) {
            if (entry.isValueless()) {
                return header.getStringProcessingOptions() + "";
            } else {
                header.setStringProcessingOptions(entry.asInt());
            }

        } else if (entry.nameEquals("RawText")) {
            if (entry.isValueless()) {
                return header.getRawText();
            } else {
                return super.configure(entry);
            }

        } else if (entry.nameEquals("Interrupt")) {
            // With no value, Interrupt performs the interrupt and returns "".
            if (entry.isValueless()) {
                header.interrupt();
            } else {
                return super.configure(entry);
            }

        } else if (entry.nameEquals("ProcessNamespace")) {
            if (entry.isValueless()) {
                return header.isProcessNamespace() + "";
            } else {
                // The namespace flag is applied to both the parser and the writer so they stay
                // consistent.
                header.setProcessNamespace(entry.asBoolean());
                writer.setUseNamespaces(entry.asBoolean());
            }

        } else if (entry.nameEquals("PreserveAll")) {
            if (entry.isValueless()) {
                return header.isPreserveAll() + "";
            } else {
                header.setPreserveAll(entry.asBoolean());
            }

        } else {
            return super.configure(entry);
        }

        return "";
    }

    /**
     * Runs once until reset. With Overwrite false, an existing output file throws error 304 before
     * the writer is touched.
     */
    private void prepareOutput() {
        if (!initialized) {
            if (lengthOf(outputPath) > 0) {
                File output = new File(outputPath);
                if (!overwrite && output.exists()) {
                    throw new SshException(304, "OutputFile already exists and Overwrite is False.");
                }
            }

            writer.setFileName(outputPath);
            writer.setOutputStream(outputStream);
            writer.setCloseStream(closeOutputAfter);
            // The declaration is written only when options were set and IncludeXMLDeclaration is
            // true.
            if (!outputOptions.isEmpty() && includeXmlDecl) {
                writer.writeDeclaration(outputOptions.getVersion(), !StringUtil.isEmpty(outputOptions.getEncoding()), outputOptions.getStandalone());
            }
            initialized = true;
        }
    }

    @Override
    public void debug(String value) {
        if (listener != null) {
            listener.debug(value);
        }
    }

    @Override
    public void logKeyValue(String source, String target) {
        if (listener != null) {
            listener.logKeyValue(source, target);
        }
    }

    @Override
    public void warn(String value) {
        if (listener != null) {
            listener.warn(value);
        }
    }

    @Override
    public void error(String value) {
        if (listener != null) {
            listener.error(value);
        }
    }

    @Override
    public void logArgs(String source, String[] target) {
        if (listener != null) {
            listener.logArgs(source, target);
        }
    }

    @Override
    public void logSqlWithParams(String server, String zoneId, String windowsZone, boolean observesDst) {
        if (listener != null) {
            listener.logSqlWithParams(server, zoneId, windowsZone, observesDst);
        }
    }

    @Override
    public void logSql(String user, String server, String password, boolean supportsDst) {
        if (listener != null) {
            listener.logSql(user, server, password, supportsDst);
        }
    }

    @Override
    public void trace(String value) {
        if (listener != null) {
            listener.trace(value);
        }
    }

    @Override
    public void info(String value) {
        if (listener != null) {
            listener.info(value);
        }
    }

    @Override
    public void logPair(String source, String target) {
        if (listener != null) {
            listener.logPair(source, target);
        }
    }

    @Override
    public void fatal(String value) {
        if (listener != null) {
            listener.fatal(value);
        }
    }

    @Override
    public void logCode(int status, String label) {
        if (listener != null) {
            listener.logCode(status, label);
        }
    }
}
