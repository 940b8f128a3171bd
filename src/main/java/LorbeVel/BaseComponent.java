package LorbeVel;

import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the AS4 components (AS4Server, AS4Client): the message settings (message id, agreement,
 * service and action, algorithms, receipt options), each also read or set by name through
 * transformMessage ("Name=Value" sets, "Name" reads), the request and response data, and the
 * record* events, which the base only passes on to subclasses.
 */
public class BaseComponent extends ConfigurableProcessor implements ResponseListener2
{
    private final Map<String, String> settings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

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
        if (!settings.containsKey(property.getName()))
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
