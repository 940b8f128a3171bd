package LorbeVel;

import java.util.Vector;

/**
 * HTTP request that keeps message settings and forwards its events to a ResultWriter2 listener.
 */
public class MessagePolicy extends HttpRequest
{
	/**
	 * Wraps an HTTP request with message settings and forwards its events to a ResultWriter2
	 * listener when one is given.
	 */
	private int firstValue = 0;

	private int secondValue = 1;

	private ResultWriter2 listener = null;

	private Vector pendingEvents = new Vector();
	private Vector deferredEvents = new Vector();

	private MessageSettings messageData = null;

	private MessageSettings messageFlags = null;

	private Certificate2 messageBody = null;

	private Certificate2 messageHeader = null;

	private Certificate2 messageTrailer = null;

	private boolean useSignerCert = true;

	private String postToFile = null;

	private boolean includeHeaders = true;


	/* Constructors: */
	public MessagePolicy(Object listener, Object params)
	{
		super(listener, params);

		this.messageData = new MessageSettings(params);
		this.messageFlags = new MessageSettings(params);

		// If reset throws here, the exception is ignored, so construction still succeeds with
		// whatever defaults were already set.
		try
		{
			reset();
		}
		catch(SshException ex)
		{
		}

		// Any other listener type leaves listener null, and every write method then does nothing.
		if (listener instanceof ResultWriter2)
		{
			this.listener = (ResultWriter2)listener;
		}
	}

	public void setSenderId(String senderId) throws SshException
	{
		this.messageData.setSenderId(senderId);
	}

	public void setReceiverId(String receiverId) throws SshException
	{
		this.messageData.setReceiverId(receiverId);
	}

	public void setConversationId(String conversationId)
	{
		this.messageData.setConversationId(IdFormat.normalize(conversationId));
	}

	public void setServiceType(String serviceType) throws SshException
	{
		this.messageData.setServiceType(serviceType);
	}

	public void setAction(String action) throws SshException
	{
		this.messageData.setAction(action);
	}

	public void setMessageId(String messageId) throws SshException
	{
		this.messageData.setMessageId(messageId);
	}

	public void setRefToMessageId(String refToMessageId) throws SshException
	{
		this.messageData.setRefToMessageId(refToMessageId);
	}

	public void setFromRole(String fromRole) throws SshException
	{
		this.messageData.setFromRole(fromRole);
	}

	public void setToRole(String toRole) throws SshException
	{
		this.messageData.setToRole(toRole);
	}

	public void setAgreementRef(String agreementRef) throws SshException
	{
		this.messageData.setAgreementRef(agreementRef);
	}

	public void setServiceName(String serviceName) throws SshException
	{
		this.messageData.setServiceName(serviceName);
	}

	public void setPartyType(String partyType) throws SshException
	{
		this.messageData.setPartyType(partyType);
	}

	public void setCollaborationRole(String collaborationRole) throws SshException
	{
		this.messageData.setCollaborationRole(collaborationRole);
	}

	public void setSignRequired(boolean signRequired) throws SshException
	{
		this.messageData.setSignRequired(signRequired);
	}

	public void setAttachmentPath(String attachmentPath) throws SshException
	{
		this.messageData.setAttachmentPath(attachmentPath);
	}

	public void setAuthScheme(String authScheme) throws SshException
	{
		this.messageData.setAuthScheme(authScheme);
	}

	public void setEncrypted(boolean encrypted) throws SshException
	{
		this.messageData.setEncrypted(encrypted);
	}

	public void setRealm(String realm) throws SshException
	{
		this.messageData.setRealm(realm);
	}

	public void setNonce(String nonce) throws SshException
	{
		this.messageData.setNonce(nonce);
	}

	public void setOpaque(String opaque) throws SshException
	{
		this.messageData.setOpaque(opaque);
	}

	public void setSignedContent(boolean signedContent) throws SshException
	{
		this.messageData.setSignedContent(signedContent);
	}

	public void setCnonce(String cnonce) throws SshException
	{
		this.messageData.setCnonce(cnonce);
	}

	public void setQop(String qop) throws SshException
	{
		this.messageData.setQop(qop);
	}

	public void setNonceCount(String noceCount) throws SshException
	{
		this.messageData.setNonceCount(noceCount);
	}

	public void setDigestUri(String digestUri) throws SshException
	{
		this.messageData.setDigestUri(digestUri);
	}

	public void setCompressed(boolean compressed) throws SshException
	{
		this.messageData.setCompressed(compressed);
	}

	public void setHostName(String hostName) throws SshException
	{
		this.messageData.setHostName(hostName);
	}

	public void setPortText(String portText) throws SshException
	{
		this.messageData.setPortText(portText);
	}

	public void setPath(String path) throws SshException
	{
		this.messageData.setPath(path);
	}

	public void setFileName(String fileName) throws SshException
	{
		this.messageData.setFileName(fileName);
	}

	public void setDirectory(String directory) throws SshException
	{
		this.messageData.setDirectory(directory);
	}

	public void setExtension(String extension) throws SshException
	{
		this.messageData.setExtension(extension);
	}

	public void setRetryCount(int retryCount) throws SshException
	{
		this.messageData.setRetryCount(retryCount);
	}

	public void setNotifyUrl(String notifyUrl) throws SshException
	{
		this.messageData.setNotifyUrl(notifyUrl);
	}

	public void setLogFile(String logFile) throws SshException
	{
		this.messageData.setLogFile(logFile);
	}

	public void setCertPath(String certPath) throws SshException
	{
		this.messageData.setCertPath(certPath);
	}

	public void setKeyPath(String keyPath) throws SshException
	{
		this.messageData.setKeyPath(keyPath);
	}

	public void setNotifyOnReceipt(boolean notifyOnReceipt) throws SshException
	{
		this.messageData.setNotifyOnReceipt(notifyOnReceipt);
	}

	public void setSubject(String subject) throws SshException
	{
		this.messageData.setSubject(subject);
	}

	public void setPassword(String password) throws SshException
	{
		this.messageData.setPassword(password);
	}

	public void setUser(String user) throws SshException
	{
		this.messageData.setUser(user);
	}


	/* Public Methods: */
    /**
     * Performs parameter-specific request processing and then calls the base class method.
     *
     * @param parameter a parameter token
     * @exception SshException
     */
    @Override
	protected String handleProperty(ParameterToken parameter) throws SshException
    {
        // A parameter with no value is a read and returns the current setting. A parameter with a
        // value sets it and returns "".
        if (parameter.nameEquals("MessageDigest") && parameter.isValueless())
            return ByteUtil.toHex(messageData.getMessageDigest());
        else if (parameter.nameEquals("PrependMessageWithCRLF"))
            return messageData.handlePrependMessageWithCRLF(parameter);
        else if (parameter.nameEquals("HTTPStatusLine") && parameter.isValueless())
            return getStatusLine();
        else if (parameter.nameEquals("ContentIdWithBrackets"))
        {
            if (parameter.isValueless())
                return "" + messageData.isContentIdWithBrackets();
            // ContentIdWithBrackets is the only setting written to both messageData and
            // messageFlags, so the two stay in step.
            messageData.setContentIdWithBrackets(parameter.asBoolean());
            messageFlags.setContentIdWithBrackets(parameter.asBoolean());
        }
        else if (parameter.nameEquals("IncludePrologueAndDTD"))
        {
            if (parameter.isValueless())
                return "" + messageData.isIncludePrologueAndDTD();
            messageData.setIncludePrologueAndDTD(parameter.asBoolean());
        }
        else if (parameter.nameEquals("FreeFormTextAttribute"))
        {
            if (parameter.isValueless())
                return "" + messageData.getFreeFormText();
            messageData.setFreeFormText(parameter.getValue());
        }
        else if (parameter.nameEquals("RequestHeaders"))
        {
            // RequestHeaders and RequestBody can only be read; supplying a value does nothing and
            // returns "".
            if (parameter.isValueless())
                return messageData.getRequestHeaders();
        }
        else if (parameter.nameEquals("RequestBody"))
        {
            if (parameter.isValueless())
                return ByteUtil.toHex(messageData.getRequestBody());
        }
        else if (parameter.nameEquals("AuthScheme"))
        {
            if (parameter.isValueless())
                return "" + getAuthSchemeCode();
            setAuthScheme(parameter.getTrimmedValue());
        }
        else if (parameter.nameEquals("Password"))
        {
            if (parameter.isValueless())
                return getConnectionPassword();
            setConnectionPassword(parameter.getValue());
        }
        else if (parameter.nameEquals("User"))
        {
            if (parameter.isValueless())
                return getConnectionUser();
            setConnectionUser(parameter.getValue());
        }
        else if (parameter.nameEquals("ApplyBase64Encoding"))
        {
            if (parameter.isValueless())
                return "" + messageData.isApplyBase64Encoding();
            messageData.setApplyBase64Encoding(parameter.asBoolean());
        }
        else if (parameter.nameEquals("GlobalProcessCode"))
        {
            if (parameter.isValueless())
                return messageData.getGlobalProcessCode();
            messageData.setGlobalProcessCode(parameter.getValue());
        }
        else if (parameter.nameEquals("FromPartnerClassificationCode"))
        {
            if (parameter.isValueless())
                return messageData.getFromPartnerClassificationCode();
            messageData.setFromPartnerClassificationCode(parameter.getValue());
        }
        else if (parameter.nameEquals("ToPartnerClassificationCode"))
        {
            if (parameter.isValueless())
                return messageData.getToPartnerClassificationCode();
            messageData.setToPartnerClassificationCode(parameter.getValue());
        }
        else if (parameter.nameEquals("TimeToAcknowledgeAcceptance"))
        {
            if (parameter.isValueless())
                return messageData.getTimeToAcknowledgeAcceptance();
            messageData.setTimeToAcknowledgeAcceptance(parameter.getValue());
        }
        else if (parameter.nameEquals("TimeToAcknowledgeReceipt"))
        {
            if (parameter.isValueless())
                return messageData.getTimeToAcknowledgeReceipt();
            messageData.setTimeToAcknowledgeReceipt(parameter.getValue());
        }
        else if (parameter.nameEquals("TimeToPerform"))
        {
            if (parameter.isValueless())
                return messageData.getTimeToPerform();
            messageData.setTimeToPerform(parameter.getValue());
        }
        else if (parameter.nameEquals("TransactionCode"))
        {
            if (parameter.isValueless())
                return messageData.getTransactionCode();
            messageData.setTransactionCode(parameter.getValue());
        }
        else if (parameter.nameEquals("TransactionId"))
        {
            if (parameter.isValueless())
                return messageData.getTransactionId();
            messageData.setTransactionId(parameter.getValue());
        }
        else if (parameter.nameEquals("AllowDifferentContentType"))
        {
            if (parameter.isValueless())
                return "" + messageFlags.isAllowDifferentContentType();
            messageFlags.setAllowDifferentContentType(parameter.asBoolean());
        }
        else if (parameter.nameEquals("UseSignerCert"))
        {
            if (parameter.isValueless())
                return "" + useSignerCert;
            useSignerCert = parameter.asBoolean();
        }
        else if (parameter.nameEquals("RequireEncryption"))
        {
            if (parameter.isValueless())
                return "" + messageFlags.isRequireEncryption();
            messageFlags.setRequireEncryption(parameter.asBoolean());
        }
        else if (parameter.nameEquals("RequireSignature"))
        {
            if (parameter.isValueless())
                return "" + messageFlags.isRequireSignature();
            messageFlags.setRequireSignature(parameter.asBoolean());
        }
        else if (parameter.nameEquals("PostToFile"))
        {
            if (parameter.isValueless())
                return postToFile;
            // The raw value is kept so the file path is stored unaltered.
            postToFile = parameter.getRawValue();
        }
        else if (parameter.nameEquals("IncludeHeaders"))
        {
            if (parameter.isValueless())
                return (includeHeaders ? "True" : "False");
            includeHeaders = parameter.asBoolean();
        }
        else
            return super.handleProperty(parameter);

        // Names that match no branch go to the base class; matched setters end here with "".
        return "";
    }

    @Override
    public void reset() throws SshException
    {
        // reset does not clear messageFlags or useSignerCert, so those settings survive a reset.
        messageData.reset();

        postToFile = null;
        includeHeaders = true;

        // Default timeout.
        setTimeout(60); 
    }
    
    @Override
	public void writeString(int br, String xq)
    {
		if (listener != null)
		{
			this.listener.fireString(br, xq);
		}
    }

    @Override
	public void writeKey(int br, String xq)
    {
		if (listener != null)
		{
			this.listener.fireKey(br, xq);
		}
    }

    @Override
	public void writeFlags(String text, boolean[] flags)
    {
		if (listener != null)
		{
			this.listener.fireFlags(text, flags);
		}
    }

    @Override
	public void writeSession(String type, String id, String value, String domain, String path, boolean secure)
    {
		// Session events are forwarded only when no cookieStore is present.
		if (listener != null && cookieStore == null)
		{
			this.listener.fireSession(type, id, value, domain, path, secure);
		}
    }

    @Override
	public void writeBytes(int options, long pname, int lineNumber, byte[] data)
    {
		if (listener != null)
		{
			this.listener.fireBytes(options, pname, lineNumber, data);
		}
    }

    @Override
	public void onMessage(String p)
    {
		if (listener != null)
		{
			this.listener.fireMessage(p);
		}
    }

    @Override
	public void write(byte[] data, String header, String branch, String encoded, boolean[] flags)
    {
		if (listener != null)
		{
			this.listener.fireData(data, header, branch, encoded, flags);
		}
    }

    @Override
	public void writeValue(int options, String value)
    {
		if (listener != null)
		{
			this.listener.fireValue(options, value);
		}
    }


}
