package LorbeVel;

/**
 * Subclasses create the result sink for a URL, engine name and options.
 */
public abstract class ServiceFactory
{

	public abstract ResultSink create(String url,String engineName,ServiceOptions options)
		throws ConnectorException;
		
}
