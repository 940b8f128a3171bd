package LorbeVel;

/**
 * Receiver for results keyed by a connection property.
 */
public interface ResultSink3
{
	public void flush();
	
	public Object handle(ConnectionProperty2 property);
}
