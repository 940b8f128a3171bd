package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Base of the AS4 components (AS4Server, AS4Client): the message settings (message id, agreement,
 * service and action, algorithms, receipt options), each also read or set by name through
 * transformMessage ("Name=Value" sets, "Name" reads), the request and response data, and the
 * record* events, which the base only passes on to subclasses.
 */
public class BaseComponent extends ConfigurableProcessor implements ResponseListener2
{
    private final Map<String, String> settings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private static final Set<String> SETTING_NAMES = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    static {
        SETTING_NAMES.addAll(Arrays.asList("OutputMode", "Failed", "MessageId", "PinnedKey", "AgreementName",
            "EncryptionAlgorithm", "ReceiverMode", "ReceiverModeSupport", "MdnOptions", "MdnSendMode", "MdnFlags",
            "KeyWrapAlgorithm", "AllowNoKeyWrap", "Service", "Action", "ServiceType", "DigestAlgorithm"));
    }

    /** The component's name, such as "AS4Server"; user is the object it was made for, owner its owner. */
    protected final String componentName;
    protected String requestData = "";
    protected String responseData = "";

    public BaseComponent(String componentName, Object user, Object owner)
    {
        super(owner);
        this.componentName = componentName;
    }

    public String transformMessage(String setting) throws SshException
    {
        return config(setting);
    }

    @Override
    protected String configure(ParameterToken token) throws SshException
    {
        return handleProperty(token);
    }

    /** Reads or sets one of the message settings; other names are refused. */
    protected String handleProperty(ParameterToken property) throws SshException
    {
        if (!SETTING_NAMES.contains(property.getName()))
            return super.configure(property);
        if (property.isQuery())
            return settings.get(property.getName());
        settings.put(property.getName(), property.stringValue());
        return "";
    }

    /** Clears the request and response data of the last message. */
    protected void reset()
    {
        requestData = "";
        responseData = "";
    }

    /** The message to handle. */
    protected void applyMessage(String message)
    {
        reset();
        requestData = message == null ? "" : message;
    }

    public void setOutputMode(int mode) { settings.put("OutputMode", "" + mode); }
    public void setFailed(boolean failed) { settings.put("Failed", "" + failed); }
    public void setMessageId(String id) { settings.put("MessageId", id); }
    public void setPinnedKey(String key) { settings.put("PinnedKey", key); }
    public void setAgreementName(String name) { settings.put("AgreementName", name); }
    public void setEncryptionAlgorithm(String algorithm) { settings.put("EncryptionAlgorithm", algorithm); }
    public void setReceiverMode(String mode) { settings.put("ReceiverMode", mode); }
    public void setReceiverModeSupport(String modes) { settings.put("ReceiverModeSupport", modes); }
    public void setMdnOptions(String options) { settings.put("MdnOptions", options); }
    public void setMdnSendMode(int mode) { settings.put("MdnSendMode", "" + mode); }
    public void setMdnFlags(int flags) { settings.put("MdnFlags", "" + flags); }
    public void setKeyWrapAlgorithm(String algorithm) { settings.put("KeyWrapAlgorithm", algorithm); }
    public void setAllowNoKeyWrap(String value) { settings.put("AllowNoKeyWrap", value); }
    public void setService(String service) { settings.put("Service", service); }
    public void setAction(String action) { settings.put("Action", action); }
    public void setServiceType(String type) { settings.put("ServiceType", type); }
    public void setDigestAlgorithm(String algorithm) { settings.put("DigestAlgorithm", algorithm); }

    /** The last header added (see addHeader). */
    protected HeaderEntry lastHeader;
    /** The stream the response is read from. */
    protected InputStream responseStream;
    private final Vector<HeaderEntry> headers = new Vector<HeaderEntry>();
    private String headerText = "";
    private int authScheme;
    private String user = "";
    private String password = "";

    public int getAuthScheme() { return authScheme; }
    public void setAuthScheme(int scheme) { authScheme = scheme; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user == null ? "" : user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password == null ? "" : password; }

    /** One line of the stream without its line break; "" at the end of the stream. */
    protected String readLine(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; )
            if (c != '\r')
                sb.append((char) c);
        return sb.toString();
    }

    /** The header lines of the response, "Name: value" each. */
    protected void setHeaders(String text)
    {
        headerText = text == null ? "" : text;
    }

    /** Reads the rest of responseStream as the response body. */
    protected void prepareResponse() throws SshException
    {
        try {
            responseData = new String(responseStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    protected String getResponseBody()
    {
        return responseData;
    }

    /** Reports the response headers, then its content. */
    protected void parseResponse()
    {
        handleHeaders();
        handleContent();
    }

    /** Each response header goes to recordAttribute (name, value). */
    protected void handleHeaders()
    {
        for (String line : headerText.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0)
                recordAttribute(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    /** Forgets the SOAP headers of the last response before the new one is processed. */
    protected void handleContent()
    {
        headers.clear();
        lastHeader = null;
    }

    /** Adds every header block of the SOAP envelope in body (see addHeader). */
    protected void processResponse(String body) throws SshException
    {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element envelope = f.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!"Header".equals(n.getLocalName()))
                    continue;
                for (Node h = n.getFirstChild(); h != null; h = h.getNextSibling()) {
                    if (h.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    StringWriter text = new StringWriter();
                    t.transform(new DOMSource(h), new StreamResult(text));
                    AbstractHeader header = new AbstractHeader(this, owner);
                    header.setName(h.getLocalName());
                    header.setRequestText(text.toString());
                    addHeader(header, null, text.getBuffer().length(), 1);
                }
            }
        } catch (Exception e) {
            throw new SshException(e);
        }
    }

    /** Adds a header (its name and XML text) to the headers of the message. */
    protected HeaderEntry addHeader(AbstractHeader header, TreeNode2 parent, int size, int version)
    {
        HeaderEntry entry = new HeaderEntry();
        entry.setName(header.getName());
        entry.setValue(header.getRequestText());
        headers.add(entry);
        return entry;
    }

    public void fireIndexed(int index, String content) { }
    public void fireIndexedAlt(int index, String content) { }
    public void fireCode(int code) { }
    public void fireTagged(int tag, String data) { }
    public void fireNamedPair(String name, String data) { }
    public void fireRecord(String name, String value, String format, String language, String contentType, boolean flag) { }
    public void fireClose(int code) { }
    public void fireBinary(int type, long total, int count, byte[] data) { }

    public void recordCode(int code, String text)
    {
    }

    public void recordAttribute(String name, String value)
    {
    }

    public void recordEntry(String name, String value, String detail, String extra)
    {
    }

    public void recordBytes(String name, String value, String detail, byte[] data)
    {
    }

    public void recordArray(String name, String[] values, String detail, boolean[] flags)
    {
    }
}
