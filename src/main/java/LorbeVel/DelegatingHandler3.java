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
public void onStatus(int type, String data)
{
	if (listener != null)
	{
		listener.onError(type, data);
	}
}

@Override
public void onProperty(String address, String data)
{
	if (listener != null)
	{
		listener.onMessage(address, data);
	}
}

@Override
public void onSummary(String tag, String occur, String seq, String depth)
{
	if (listener != null)
	{
		listener.onRoutine(tag, occur, seq, depth);
	}
}

@Override
public void onError(String tag, String occur, String seq)
{
	if (listener != null)
	{
		listener.onView(tag, occur, seq);
	}
}

@Override
public void onWarning(String tag, String seq, String loop)
{
	if (listener != null)
	{
		listener.onSequence(tag, seq, loop);
	}
}

@Override
public void onMessage(String level)
{
	if (listener != null)
	{
		listener.onWarning(level);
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
