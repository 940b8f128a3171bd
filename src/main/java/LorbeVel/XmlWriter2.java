package LorbeVel;

/**
 * Wraps an XmlWriter3 and passes its events to an optional ErrorListener.
 */
public class XmlWriter2 implements XmlListener 
{
	private XmlWriter3 engine = null;
	private ErrorListener listener = null;

	public XmlWriter2()
	{
		this(null);
	}

	public XmlWriter2(ErrorListener listener)
	{
		this(listener, null);
	}

	public XmlWriter2(ErrorListener listener, Object owner)
	{
		this.listener = listener;

		try
		{
			engine = new XmlWriter3(this, (owner == null) ? this : owner);
			engine.initializing = true;
			engine.setActive(false);
			// Output defaults to CRLF line endings and tab indentation.
			engine.setNewLine("\r\n");
			engine.setIndent("\t");
			engine.setFileName("");
		}
		catch (SshException e) {}

		// Cleared even when setup throws, because that exception is swallowed.
		engine.initializing = false;
	}
		
	public String format(String rawXml)
	{
		try { return engine.config(rawXml); }
		catch(SshException x) { throw new RuntimeCryptoException(x); }
	}

	@Override
	public void logCode(int code, String message)
	{
		if (listener != null)
			listener.onError(code, message);
	}
}
