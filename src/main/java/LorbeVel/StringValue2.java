package LorbeVel;

/**
 * Wraps a string so it can be used where a Labeled is expected; the label is the string itself,
 * and may be null.
 */
public class StringValue2 implements Labeled
{

    private String value;
    
    public StringValue2(String value)
    {
        this.value = value;
    }
    
    @Override
    public String getLabel()
    {
        return this.value;
    }

}
