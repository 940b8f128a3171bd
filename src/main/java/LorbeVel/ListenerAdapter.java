package LorbeVel;

/**
 * Forwards callbacks to a LogSink4 listener when one is given.
 */
class ListenerAdapter extends JwsProcessor
{
    private LogSink4 listener3;
    
	public ListenerAdapter (Object listener, Object params)
    {
        super(listener, params);
        
        if (listener instanceof LogSink4)
		{
			this.listener3 = (LogSink4)listener;
		}
        
    }
    
    @Override
    public void onError(int errorCode, String message)
    {
        if (this.listener3 != null)
        {
            this.listener3.writeCode(errorCode, message);
        }
    }
    
    @Override
    public void notifyProperty(String name, String value)
    {
        if (this.listener3 != null)
        {
            this.listener3.writeTextAlt(name, value);
        }
    }

    @Override
    public void notifyHeader(String name, String value, int pos)
    {
        if (this.listener3 != null)
        {
            this.listener3.writeEntryAlt(name, value, pos);
        }
    }
}
