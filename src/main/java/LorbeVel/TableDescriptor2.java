package LorbeVel;

/**
 * This is an interface to a collection of table specific key data.
 *
 */
interface TableDescriptor2
{
    
    /**
     * @return an array of key expressions.
     */
    public ExprParser[] getKeyExpressions();
    
    /**
     * Determines if this table descriptor is valid.
     * @return true if key expressions can be fetched reliably.
     */
    public boolean isValid();
    
    /**
     * @return the number of a table's keys.
     */
    public int getKeyCount();
    
    /**
     * Determines if none of the tables on which this descriptor was built would allow duplicates on this key.
     * @return true if none of the tables in a union would allow duplicates on this key.
     */
    public boolean isUnique();
    
}
