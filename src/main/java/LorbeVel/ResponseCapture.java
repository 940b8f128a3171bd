package LorbeVel;

/**
 * Component that holds response capture settings and forwards recorded events to the user object
 * when it implements ResponseListener2.
 */
public class ResponseCapture extends BaseComponent
{

    private boolean usePrintWriter;
    private String responseToFile;
    private boolean responseToString;
    private String responseHeaders;
    private String responseBody;
    private String requestFile;
    private boolean updateOriginalSoapMessage;
    private boolean verbose;
    private int responseCode;
    private ResponseListener2 listener;


    public ResponseCapture(Object user, Object owner)
    {
        super("AS4Server", user, owner);
        usePrintWriter = true;
        responseToFile = "";
        responseToString = false;
        responseHeaders = "";
        responseBody = "";
        requestFile = "";
        updateOriginalSoapMessage = false;
        verbose = false;
        responseCode = 0;
        listener = null;
        if(user instanceof ResponseListener2)
        {
            listener = (ResponseListener2)user;
        }
    }

    /**
     * Each known property is read when queried, returning its value as text, or set otherwise;
     * unknown names go to the superclass, and a set returns an empty string.
     */
    @Override
    protected String handleProperty(ParameterToken property)
        throws SshException
    {

        if (property.hasName("UsePrintWriter"))
        {
            if(property.isQuery())
            {
                return "" + usePrintWriter;
            } else
            {
                usePrintWriter = property.booleanValue();
            }
        } else
        if (property.hasName("responseToFile"))
        {
            if(property.isQuery())
            {
                return "" + responseToFile;
            } else
            {
                responseToFile = property.stringValue();
            }
        } else
        if (property.hasName("responseToString"))
        {
            if(property.isQuery())
            {
                return "" + responseToString;
            } else
            {
                responseToString = property.booleanValue();
                if(responseToString)
                {
                    // Turning responseToString on also switches output mode to 2; turning it off
                    // leaves the mode as it was.
                    setOutputMode(2);
                }
            }
        } else
        if (property.hasName("responseHeaders"))
        {
            if(property.isQuery())
            {
                return "" + responseHeaders;
            } else
            {
                responseHeaders = property.stringValue();
            }
        } else
        if (property.hasName("responseBody"))
        {
            if(property.isQuery())
            {
                return "" + responseBody;
            } else
            {
                responseBody = property.stringValue();
            }
        } else
        if (property.hasName("RequestFile"))
        {
            if(property.isQuery())
            {
                return "" + requestFile;
            } else
            {
                requestFile = property.stringValue();
            }
        } else
        if (property.hasName("updateOriginalSoapMessage"))
        {
            if(property.isQuery())
            {
                return "" + updateOriginalSoapMessage;
            } else
            {
                updateOriginalSoapMessage = property.booleanValue();
            }
        } else
        if (property.hasName("responseCode"))
        {
            if(property.isQuery())
            {
                return "" + responseCode;
            } else
            {
                responseCode = property.intValue();
            }
        } else
        {
            return super.handleProperty(property);
        }
        return "";
    }

    @Override
    protected void reset()
    {
        super.reset();
        // Only the request and response data are cleared here; the capture settings above survive
        // a reset.
        requestData = "";
        responseData = "";
    }

    @Override
    public void recordAttribute(String name, String value)
    {
        super.recordAttribute(name, value);
        if(listener != null)
        {
            listener.recordAttribute(name, value);
        }
    }

    @Override
    public void recordEntry(String name, String value, String detail, String extra)
    {
        // The listener sees entries and bytes before the superclass records them, while attributes
        // reach it after.
        if(listener != null)
        {
            listener.recordEntry(name, value, detail, extra);
        }
        super.recordEntry(name, value, detail, extra);
    }

    @Override
    public void recordBytes(String name, String value, String detail, byte data[])
    {
        if(listener != null)
        {
            listener.recordBytes(name, value, detail, data);
        }
        super.recordBytes(name, value, detail, data);
    }

    @Override
    public void recordCode(int code, String text)
    {
        // Codes and arrays go only to the listener and are dropped when there is none.
        if(listener != null)
        {
            listener.recordCode(code, text);
        }
    }

    @Override
    public void recordArray(String name, String values[], String detail, boolean flags[])
    {
        if(listener != null)
        {
            listener.recordArray(name, values, detail, flags);
        }
    }

    public void setMessage(String s)
    {
        applyMessage(s);
    }
}
