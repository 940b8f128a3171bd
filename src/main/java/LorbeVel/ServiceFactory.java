package LorbeVel;

/**
 * Subclasses create the result sink for a URL, engine name and event listener.
 */
public abstract class ServiceFactory
{

	public abstract ResultSink create(String url,String engineName,OperatingMode listener)
		throws ConnectorException;
		
}
