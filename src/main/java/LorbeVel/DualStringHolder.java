package LorbeVel;

/**
 * A class to hold a double string.
 */
class DualStringHolder extends BaseAttribute
{
	   /**
	    * Each half is kept in its own StringField, and the getters return whatever that field
	    * holds.
	    */
	   private StringField first = new StringField();
	   private StringField second = new StringField();

	   /**
	    * Constructor.
	    */
	   public DualStringHolder()
	   {
		   super();
	   }
	      
    public String getFirst()
    {
      return first.getValue();
    }
    
    public void setFirst(String f)
    {
      first.setValue(f);
    }

    public String getSecond()
    {
      return second.getValue();
    }
    
    public void setSecond(String s)
    {
      second.setValue(s);
    }
}
