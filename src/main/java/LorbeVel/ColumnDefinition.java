package LorbeVel;

import java.util.Hashtable;

/**
 * 
 * Class to define a column in a table.
 * 
 */
public class ColumnDefinition implements CopyableObject {

	/**
	 * The name of the column in the database
	 */
	public String name = "";

	/**
	 * The {@link String} storing the label of the column.
	 */
	public String label = "";
	
	/**
	 * The {@link String} storing the default value of the column.
	 */
	public String defaultValue = null;

	/**
	 * A {@link String} storing the SQL type for this column. 
	 */
    public String sqlType = "";
	/**
	 * The size (length or precision) given with the SQL type, as written; null when none.
	 */
    public String size = null;
	/**
	 * The scale given with the SQL type, as written; null when none.
	 */
    public String scale = null;

	/**
	 * A {@link String} storing a comment associated with this column.
	 */
    public String comment = "";

	/**
	 * A boolean value indicating if this column can have <i>{@code null}</i> values. 
	 */
    public boolean nullable = true;

	/**
	 * A boolean value indicating if this column is part of the primary key of the table.
	 */
    public boolean primaryKey = false;

	/**
	 * A boolean value indicating if the column has an <i>{@code AUTO_INCREMENT}</i> constraint on the value and if it should use one.
	 */
    public boolean autoIncrement = false;

	/**
	 * A {@link String} storing the collation of the column.
	 */
    public String collation = "";
    

	/**
	 * A {@link String} storing the data constraint of the column.
	 */
    public String constraint = null;

	/**
	 * A {@link String} storing the reference of the column.
	 */
    public String reference = null;

	/**
	 * Returns the type name mapped from the SQL type of the column.
	 * @return a {@link String} with the mapped type name.
	 * @throws Exception Unsupported data type.
	 */
    public String getJavaType() throws Exception {
    	return toJavaType(sqlType);
    }

	/**
	 * An internal {@link Hashtable} mapping SQL type names to the corresponding type names. 
	 */
    private static final Hashtable<String,String> typeMap = new Hashtable<String,String>();
    /**
     * The table is filled lazily on first use; the lock stops two threads from filling it at once.
     */
    private static Hashtable<String,String> getTypeMap(){
    	synchronized (typeMap) {
			if (typeMap.size() == 0) {
				typeMap.put("BIT", "bool");
				typeMap.put("TINYINT", "int");
				typeMap.put("SMALLINT", "int");
				typeMap.put("INT", "int");
				typeMap.put("INTEGER", "int");
				typeMap.put("DOUBLE", "double");
				typeMap.put("BIGINT", "long");
				typeMap.put("FLOAT", "double");
				typeMap.put("DECIMAL", "decimal");
				typeMap.put("NUMERIC", "double");
				typeMap.put("DATE", "datetime");
				typeMap.put("TIME", "datetime");
				typeMap.put("TIMESTAMP", "datetime");
				typeMap.put("DATETIME", "datetime");
				typeMap.put("VARCHAR", "string");
				typeMap.put("TEXT", "string");
				typeMap.put("NVARCHAR", "string");
				typeMap.put("LONGTEXT", "string");
				typeMap.put("CHAR", "string");
				typeMap.put("UUID", "string");
				typeMap.put("BINARY", "binary");
				typeMap.put("VARBINARY", "varbinary"); 
			} 
		}
		return typeMap;
    }

	/**
	 * Resolves the corresponding simple name for the data type passed.
	 * @param sqlType the name of the SQL data type of a column.
	 * @return a {@link String} with the simple name of the data type.
	 * @throws Exception the data type is unsupported.
	 */
    private static String toJavaType(String sqlType) throws Exception {
		// Lookup ignores case, e.g. "varchar" maps to "string"; unknown types throw instead of
		// returning null.
		String val = sqlType.toUpperCase();
		if (getTypeMap().containsKey(val))
			return getTypeMap().get(val);
		throw Messages2.createException("The value [{0}] is not valid as a data type.", val);
	}

	/**
	* Creates a copy of this object.
	*
	* @return a copy of this object.
	*/
	@Override
	public Object clone() {
    	// Field-by-field copy; reference is not copied and stays null in the copy.
    	ColumnDefinition copy = new ColumnDefinition();
    	copy.name = this.name;
    	copy.label = this.label;
    	copy.defaultValue = this.defaultValue;
    	copy.sqlType = this.sqlType;
    	copy.size = this.size;
    	copy.scale = this.scale;
    	copy.comment = this.comment;
    	copy.nullable = this.nullable;
    	copy.primaryKey = this.primaryKey;
    	copy.autoIncrement = this.autoIncrement;
    	copy.collation = this.collation;
    	copy.constraint = this.constraint;
    	return copy;
	}
    
}
