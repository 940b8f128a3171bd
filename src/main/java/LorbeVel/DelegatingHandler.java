package LorbeVel;

/**
 * Forwards engine callbacks to an optional listener; every callback is ignored while no listener
 * is set.
 */
public class DelegatingHandler implements IndexedFlagsCallback
{

	public DelegatingHandler()
	{
		this(null);
	}

	public DelegatingHandler(ProtocolListener pListener)
	{
		this(pListener, null);
	}

	public DelegatingHandler(ProtocolListener pListener, Object pSource)
	{
		handler = null;
		listener = null;
		listener = pListener;
		// A failure during setup is swallowed, so the engine may be partly configured.
		try
		{
			// Events are reported with this object as source unless another is given.
			handler = new SessionEngine(this, pSource == null ? ((Object) (this)) : pSource);
			// Setters run with initializing set so they act as initial defaults; the flag is
			// cleared even when setup fails.
			handler.initializing = true;
			handler.setActive(false);
			handler.setName("");
			handler.setPort(0);
			handler.setAddress("");
			handler.setSecure(false);
			handler.setFlags(0);
			handler.setTimeout(60);
		}
		catch(SshException _ex) { }
		handler.initializing = false;
	}

	public void addCertificate(String pSource)
	{
		try
		{
			handler.addCertificate(new Certificate2(pSource));
		}
		catch(SshException pEx)
		{
			// Checked engine errors become unchecked so callers need not declare them.
			throw new RuntimeCryptoException(pEx);
		}
	}

	public void addKeyCertificate(int pSize, String pX, String pY, String pExponent)
	{
		try
		{
			handler.addCertificate(new Certificate2(pSize, pX, pY, pExponent));
		}
		catch(SshException pEx)
		{
			throw new RuntimeCryptoException(pEx);
		}
	}

	public String getValue(String pSystemDataType)
	{
		try
		{
			return handler.config(pSystemDataType);
		}
		catch(SshException pEx)
		{
			throw new RuntimeCryptoException(pEx);
		}
	}

	@Override
	public void onCode(int pCode)
	{
		if(listener != null)
			listener.handleCode(pCode);
	}

	@Override
	public void onMessage(int pCode, String pMessage)
	{
		if(listener != null)
			listener.handleCodeMessage(pCode, pMessage);
	}

	@Override
	public void acceptFlags(int pCount, int pFlagCount, boolean aPermission[])
	{
		// The flags callback is forwarded to the listener under a different name, handleRange.
		if(listener != null)
			listener.handleRange(pCount, pFlagCount, aPermission);
	}

	@Override
	public void onHeader(String pId, String pTitle)
	{
		if(listener != null)
			listener.handlePair(pId, pTitle);
	}

	@Override
	public void onError(int pId, String pTitle, String pText)
	{
		if(listener != null)
			listener.handleTriple(pId, pTitle, pText);
	}

	@Override
	public void onTransfer(int pId, long pStart, long pEnd, int pMode)
	{
		if(listener != null)
			listener.handleTimed(pId, pStart, pEnd, pMode);
	}

	@Override
	public void write(byte aDate[], String pSysDate, String pGameplay, String pContentUrl, boolean aFlags[])
	{
		if(listener != null)
			listener.handleBlob(aDate, pSysDate, pGameplay, pContentUrl, aFlags);
	}

	@Override
	public void onMessage(String pId)
	{
		if(listener != null)
			listener.handleText(pId);
	}

	@Override
	public void onCount(int pChoice)
	{
		if(listener != null)
			listener.handleEnd(pChoice);
	}

	@Override
	public void onData(int phMapType, long pVals, int pVal1, byte aAlpha[])
	{
		if(listener != null)
			listener.handleBinary(phMapType, pVals, pVal1, aAlpha);
	}

	private SessionEngine handler;
	private ProtocolListener listener;
}
