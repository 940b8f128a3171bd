package LorbeVel;

import java.util.Vector;

/**
 * Exposes the "_log" variable whose info, error and warning properties
 * write to the logger of the owning call.
 */
class LogSink8 extends PropertyProvider
{
	public static String logName = "_log";
	ApiLogger          logger = null;
	CallContext2       owner  = null;
	String             infoMessage = "";
	String             errorMessage = "";
	String             warningMessage = "";

	public LogSink8(CallContext2 cc)
	{
		name = logName;
		owner = cc;
	}

	@Override
	public AttributeItem subset(String property,boolean leaf)
	{
		// Every nested path resolves to this same object.
		return this;	
	}
	
	@Override
	public String getValue(String property,boolean leaf)
	{
		// Property names are matched case-insensitively. Unknown names give null.
		if (property.toLowerCase().equals("info")) {
			return infoMessage;
		} 
		else if (property.toLowerCase().equals("error")) {
			return errorMessage;
		}
		else if (property.toLowerCase().equals("warning")) {
			return warningMessage;
		}
		
		return null;
	}
	
	@Override
	public void setValue(String property, String message)
	{
		// The logger is taken from the owning call on first write, not in the constructor.
		if (logger == null) {
			logger = owner.logger;
		}
		// Without a logger, a write is dropped and the stored message is not updated either.
		if (logger != null) {			
			if (property.toLowerCase().equals("info")) {
				infoMessage = message;
				logger.logEntry(owner.operation.name, "info", message);
				
			}
			else if (property.toLowerCase().equals("error")) {
				errorMessage = message;
				logger.logEntry(owner.operation.name, "error", message);
			}
			else if (property.toLowerCase().equals("warning")) {
				warningMessage = message;
				logger.logEntry(owner.operation.name, "warning", message);
			}
		}
	}

	@Override
	public Vector getKeys(String property,boolean leaf)
	{
		// Lists the same three names that getValue and setValue accept.
		Vector r = new Vector();
		r.add("error");
		r.add("info");
		r.add("warning");
		
		return r;
	}
	
}
