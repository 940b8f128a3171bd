package LorbeVel;

/**
 * Represents abstract metadata of a field. Can be a part of a result set or not.
 */
public class FieldDefinition implements Cloneable {

	// Name of field
	private TextBuffer3 name;

	// Owner of field, such as a table
	private TextBuffer3 owner;

	// Nullable flag
	private boolean nullable;

	// Size of field
	private long size;

	// Comment
	private TextBuffer3 comment;	

	/**
	 * Every text field holds an empty TextBuffer3, so getters never meet a null buffer.
	 */
	public FieldDefinition()
	{
		this.name = new TextBuffer3();
		this.owner = new TextBuffer3();
	  	this.comment = new TextBuffer3();
		this.nullable = false;
		this.size = 0;
	}

	/**
	 * tableName is stored as the field's owner.
	 */
	public FieldDefinition(String name, String tableName, boolean nullable, long size, String comment)
	{
		this.name = new TextBuffer3();
		this.owner = new TextBuffer3();
		this.comment = new TextBuffer3();
		this.name.setValue(name);
		this.owner.setValue(tableName);		
		this.nullable = nullable;
		this.size = size;
		this.comment.setValue(comment);
	}

	public String getComment()
	{
		return comment.getValue();
	}
	
	/**
	 * Clones this field definition
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The copy is shallow: name, owner and comment TextBuffer3 objects are shared with the
		// original.
		return super.clone();
	}
}
