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
 * Each callback forwards to a differently named listener method; the mapping below is fixed and
 * must be kept when editing.
 */
@Override
public void onRecordError(String tag, String controlNumber, int count, String rawText)
{
	if (listener != null)
	{
		listener.onTableColumn(tag, controlNumber, count, rawText);
	}
}

@Override
public void onNotice(String tag, String controlNumber, String rawText)
{
	if (listener != null)
	{
		listener.onTable(tag, controlNumber, rawText);
	}
}

@Override
public void onComplete()
{
	if (listener != null)
	{
		listener.onStart();
	}
}

@Override
public void onRecord(String tag, String controlNumber, int count, String rawText)
{
	if (listener != null)
	{
		listener.onIndex(tag, controlNumber, count, rawText);
	}
}

@Override
public void onStatus(int errorCode, String description)
{
	if (listener != null)
	{
		listener.onError(errorCode, description);
	}
}

@Override
public void onProperty(String transactionCode, String standardVersion)
{
	if (listener != null)
	{
		listener.onMessage(transactionCode, standardVersion);
	}
}

@Override
public void onSummary(String tag, String name, String codeValue, String rawText)
{
	if (listener != null)
	{
		listener.onRoutine(tag, name, codeValue, rawText);
	}
}

@Override
public void onError(String tag, String controlNumber, String rawText)
{
	if (listener != null)
	{
		listener.onView(tag, controlNumber, rawText);
	}
}

@Override
public void onWarning(String tag, String controlNumber, String rawText)
{
	if (listener != null)
	{
		listener.onSequence(tag, controlNumber, rawText);
	}
}

@Override
public void onMessage(String text)
{
	if (listener != null)
	{
		listener.onWarning(text);
	}
}

@Override
public void onDetail(String tag, String messageName, String controlNumber, String rawText)
{
	if (listener != null)
	{
		listener.onTrigger(tag, messageName, controlNumber, rawText);
	}
}

@Override
public void onCertificate(int category, String message, int occurrence, String tag, String code, String severity, String detail, int position)
{
	if (listener != null)
	{
		listener.onRecord(category, message, occurrence, tag, code, severity, detail, position);
	}
}
}


/* EOF */
