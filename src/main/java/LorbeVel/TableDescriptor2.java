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

    /**
     * @return the queries composed to push for the table, one for each slice of its rows.
     */
    public ExprParser[] getSqls();

    /**
     * @return the result still open from an earlier run of the queries, or null.
     */
    public ResultSet2 getOpenResult();

    /**
     * @return true if only the columns of the table are needed, not its rows.
     */
    public boolean isSchemaOnly();

    /**
     * @return true if the queries are run again through the execution model rather than pushed.
     */
    public boolean isReentrant();
    
}
