package LorbeVel;

/**
 * A list whose items are expected to be Boolean.
 */
class BooleanValueList extends ArrayBase 
{
    public boolean getBoolean( int index ) 
    {
        // A null item fails while unboxing, and a non-Boolean item fails the cast.
        return ( Boolean )items.get(index);  
    }
}
