package LorbeVel;

/**
 * Public mutable pair of a column name and its type. Both fields are null until assigned.
 */
final class NameTypePair
   {

	public String name;
	public ColumnType type;
	
} // End NameTypePair
