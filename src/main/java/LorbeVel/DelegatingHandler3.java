package LorbeVel;

/**
Wraps a parser for String conversion and forwards its callbacks to an
optional listener.
*/
public class DelegatingHandler3 implements ServiceHandle
{

/**
 * Null means callbacks are dropped silently.
 */
private EventListener2 listener = null;
private TypedPair4 parser = null;


/**
Default Constructor.
*/
public DelegatingHandler3()
{
	this((EventListener2)null);
}

/**
Constructor taking a handler.

@param event The callback handler.
*/
public DelegatingHandler3(EventListener2 event)
{
	this(event, (Object)null);
}

/**
 * With a null owner the handler itself is passed to the parser as owner.
 */
public DelegatingHandler3(EventListener2 event, Object owner)
{
	listener = event;

	// A ParseException during setup is swallowed, leaving the parser in whatever state it reached.
	try
	{
		parser = new TypedPair4(this, (owner == null) ? this : owner);

		parser.externalMessages = true;				// So messages are external
		parser.setTraceEnabled(false);
		parser.setWarningsEnabled(false);
		parser.setValidationEnabled(false);
	}
	catch (ParseException e) {}

	// Set again after the try block, so it runs whether or not setup failed.
	parser.externalMessages = false;			// So messages are internal
}

/** The conversion method.

@param inputStr The String to convert from.

@return The converted String.
*/
public String convert(String inputStr)
{
	try
	{
		return(parser.convert(inputStr));
	}
	catch (ParseException e)
	{
		// Wraps the checked ParseException in ParseException2 so callers of convert need not
		// declare it.
		throw(new ParseException2(e));
	}
}

/** Accepts the server certificate in the given file (kept by the parser). */
public void setServerCertFile(String path)
{
	parser.setServerCertFile(path);
}

/** Accepts the server certificate from a store (kept by the parser). */
public void setServerCert(int storeType, String store, String password, String subject)
{
	parser.setServerCert(storeType, store, password, subject);
}

/**
 * Each callback forwards to the listener method of the same name.
 */
@Override
public void onGroupEnd(String tag, String controlNumber, int count, String rawText)
{
	if (listener != null)
	{
		listener.onGroupEnd(tag, controlNumber, count, rawText);
	}
}

@Override
public void onInterchangeEnd(String tag, String controlNumber, String rawText)
{
	if (listener != null)
	{
		listener.onInterchangeEnd(tag, controlNumber, rawText);
	}
}

@Override
public void onLoopEnd()
{
	if (listener != null)
	{
		listener.onLoopEnd();
	}
}

@Override
public void onTransactionEnd(String tag, String controlNumber, int count, String rawText)
{
	if (listener != null)
	{
		listener.onTransactionEnd(tag, controlNumber, count, rawText);
	}
}

@Override
public void onError(int errorCode, String description)
{
	if (listener != null)
	{
		listener.onError(errorCode, description);
	}
}

@Override
public void onSchemaNotFound(String transactionCode, String standardVersion)
{
	if (listener != null)
	{
		listener.onSchemaNotFound(transactionCode, standardVersion);
	}
}

@Override
public void onSegment(String tag, String name, String codeValue, String rawText)
{
	if (listener != null)
	{
		listener.onSegment(tag, name, codeValue, rawText);
	}
}

@Override
public void onGroupStart(String tag, String controlNumber, String rawText)
{
	if (listener != null)
	{
		listener.onGroupStart(tag, controlNumber, rawText);
	}
}

@Override
public void onInterchangeStart(String tag, String controlNumber, String rawText)
{
	if (listener != null)
	{
		listener.onInterchangeStart(tag, controlNumber, rawText);
	}
}

@Override
public void onLoopStart(String text)
{
	if (listener != null)
	{
		listener.onLoopStart(text);
	}
}

@Override
public void onTransactionStart(String tag, String messageName, String controlNumber, String rawText)
{
	if (listener != null)
	{
		listener.onTransactionStart(tag, messageName, controlNumber, rawText);
	}
}

@Override
public void onValidationWarning(int category, String message, int occurrence, String tag, String code, String severity, String detail, int position)
{
	if (listener != null)
	{
		listener.onValidationWarning(category, message, occurrence, tag, code, severity, detail, position);
	}
}
}


/* EOF */
