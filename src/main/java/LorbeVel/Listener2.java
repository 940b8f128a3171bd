package LorbeVel;

/**
 * The description of one result column as a tree builder records it: position, name, SQL type
 * code and name, the table, schema and catalog it comes from, and its size, precision and scale.
 */
class Listener2
{
	public int position;
	public String name;
	public int typeCode;
	public String typeName;
	public String tableName;
	public String schemaName;
	public String catalogName;
	public int size;
	public int precision;
	public int scale;
}
