package LorbeVel;

public class StateHolder implements Cloneable
{
	private TextBuffer3 m_allKeys   = new TextBuffer3();
	private TextBuffer3 m_allValues = new TextBuffer3();
	private TextBuffer3 m_allFlags  = new TextBuffer3();
	private int m_index;
	private TextBuffer3 m_colKeys    = new TextBuffer3();
	private TextBuffer3 m_value      = new TextBuffer3();

 	// Constructor
	public StateHolder()
	{
		// -1 marks no current position; reset restores it.
		m_index = -1;
	}

	public void reset()
	{
	   m_allKeys.clear();
	   m_allValues.clear();
	   m_allFlags.clear();
	   m_index = -1;
	   m_colKeys.clear();
	   m_value.clear();
	}

   @Override
   public Object clone() throws CloneNotSupportedException
   {
   	// Shallow copy: the clone shares the same TextBuffer3 instances.
   	return super.clone();
   }

}
