package LorbeVel;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

/**
 * A node representing a reference to a base object in a data source.
 *
 */

public abstract class Statement2 implements Expression3, Row {
	
	public static String CONST_MARKER = "@Const@";

    private String name;	
    private String alias;
    private Expression2 source;
    private Expression2 identity;
    private Expression table;
    private String displayName;
    private QueryNode parent;
    private Row value;
    private ColumnSpec resolved;
    
    private boolean initialized = false;
    private boolean nullable = false;
    private int keyIndex = -1;
    private int secondaryIndex = -1;
    private int position = -1;
    private int ordinal = -1;
    private QueryContext2 context;

    protected Statement2(Expression2 identity, Expression2 source, String name, Expression table,
            String alias, String displayName, QueryNode parent)
    {
        this.source = source;
        this.identity = identity;
        this.name = name;
        this.table = table;
        this.alias = alias;
        // With no display name given, the table alias is used; with neither, the display name
        // stays null.
        this.displayName = displayName == null ? table == null ? null : table.getAlias() : displayName;
        this.parent = parent;
    }
    
    /**
     * Create a copy of this object with the specified index and context.
     *
     * @param ordinal object index
     * @param context query context
     */
    @Override
    public Expression3 cloneWith(int ordinal, QueryContext2 context) throws Exception
	{
		// The subclass builds the copy, then the resolved value, indexes and identity are carried
		// over so the copy reads the same row slots. Only the ordinal and context are replaced by
		// the arguments.
		Statement2 result = createCopy();
		result.value = this.value;
		result.keyIndex = this.keyIndex;
		result.secondaryIndex = this.secondaryIndex;
		result.position = this.position;
		result.identity = this.identity;
		result.ordinal = ordinal;
		result.context = context;
		
        return result;
	}
    /**
     * Create a copy of this object, copying context and ordinal from this object.
     *
     */
    @Override
    public Expression3 withCurrentContext() throws Exception {
        return cloneWith(ordinal, context);
    }
    
    /**
     * Creates a column description for a value that has no underlying table column.
     */
	protected ColumnSpec createStub(String name, int columnType,
			int maxChars, QueryContext3 context) throws Exception 
	{
		return new ColumnSpec(-1, "", "", "", "",
					name, getAlias(), columnType, 0, maxChars, 0, 0, 
					false, false, false,
					true, true, false, false, null, null, (List) null);
	}

	/**
     * Creates a copy of the object in this nodes location.
     *
     */
	protected abstract Statement2 createCopy() throws Exception;
	
	@Override
	public boolean matchesIdentity(Object loc) {
		// Identity is compared by reference, not by equals, so an equal but distinct object does
		// not match. A null argument never matches, even when identity is null.
		return loc != null && identity == loc;

	}

	@Override
	public boolean containsIdentity(List<Object> list) {
		// A null list has no matches. Null elements are skipped by matchesIdentity.
		if (list == null) return false;

		Iterator<Object> it = list.iterator();
		while (it.hasNext()) {
			if (matchesIdentity(it.next()))
				return true;
		}
		return false;

	}
	
	/**
     * Gets whether this object is a primitive object.
     *
     */
	@Override
	public boolean isPrimitive() {
		return TokenParser.isLiteral(source);
	}

	/**
	 * Get the source value identity for this object.
	 *
	 */
	@Override
	public Expression2 getIdentity() {
		return identity;
	}
	
	@Override
	public void setParent(QueryNode parent)
	{
	    this.parent = parent;
	}
	
	/**
     * Sets the name of this object to be used for SQL representation.
     *
     */
	protected void setName(String name) {
		this.name = name;
	}

	/**
	 * Set the table object that this column belongs to.
	 *
	 */
	@Override
	public void setTable(Expression table)
	{
	    this.table = table;
	    // An empty or null table alias leaves the current display name unchanged.
	    if (table != null && table.getAlias() != null && table.getAlias().length() > 0)
	        displayName = table.getAlias();
	}
	
	/**
     * Gets the name of this value in SQL representation.
     *
     */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Get the table object that this column belongs to.
	 *
	 */
	@Override
	public Expression getTable() {
		return table;
	}
	
	/**
	 * Get the alias of the value.
	 *
	 */
	@Override
	public String getAlias() {
		return alias;
	}
	
	/**
	 * Get the string by which this value is referred in generated SQLs.
	 *
	 */
	@Override
	public String getDisplayName() {
		return displayName;
	}
	
	// states:
	
    @Override
    public boolean isAggregate()
    {
        // The state queries from here to isFunction all defer to the parent node. A node with no
        // parent answers false to each.
        return (getParent() != null && getParent().isAggregate());
    }
	  
    @Override
    public boolean isGrouped()
    {
        return (getParent() != null && getParent().isGrouped());
    }
	
    @Override
    public boolean isDistinct()
    {
        return (getParent() != null && getParent().isDistinct());
    }
    
	@Override
	public boolean hasSource() {
		return source != null;
	}
	
	@Override
	public boolean isOrdered()
    {
        return (getParent() instanceof Expression3 && ((Expression3) getParent()).isOrdered());
    }
    
    @Override
    public boolean isLimited()
    {
        return (getParent() instanceof Expression3 && ((Expression3) getParent()).isLimited());
    }
    
    /** Hidden when the condition the column is read for is, through the functions over it up to an aggregate. */
    @Override
    public boolean isHidden()
    {
        for (QueryNode p = getParent(); p != null && !p.isAggregate(); p = p.getParent())
            if (p instanceof Clause && ((Clause) p).isHidden())
                return true;
        return false;
    }
    
    @Override
    public boolean isSorted()
    {
        return (getParent() instanceof Expression3 && ((Expression3) getParent()).isSorted());
    }
    
    @Override
    public void onEvent(NodeEvent event) {
    }
    
    @Override
    public boolean isFunction()
    {
        return (getParent() instanceof Expression3 && ((Expression3) getParent()).isFunction());
    }

    @Override
    public boolean isHaving()
    {
        return (getParent() != null && getParent().isHaving());
    }

    @Override
    public boolean isCorrelated()
    {
        return (getParent() != null && getParent().isCorrelated());
    }

    @Override
    public boolean isStar()
    {
        return (getParent() != null && getParent().isStar());
    }

    @Override
    public boolean isSubquery()
    {
        return (getParent() != null && getParent().isSubquery());
    }

    /** A reference to a base object is a leaf, never the root of a query tree. */
    @Override
    public boolean isRoot()
    {
        return false;
    }

    /** Complete once resolved. */
    @Override
    public boolean isComplete()
    {
        return initialized;
    }

    @Override
    public boolean isDirty()
    {
        return false;
    }

    @Override
    public boolean matchesObject(Object value)
    {
        return matchesIdentity(value);
    }

    @Override
    public boolean matchesAny(List<Object> values)
    {
        return containsIdentity(values);
    }

    /** A leaf has no children that could fail to match. */
    @Override
    public boolean allMatch()
    {
        return true;
    }

    @Override
    public void onEvaluate(RowVisitor row) {
    }

    @Override
    public void onValue(Object newValue) {
    }

    @Override
    public void onChildValue(Object newValue) {
    }

    @Override
    public void onOrder(int index) {
    }

    /** A leaf has nothing left to build once made. */
    @Override
    public void finish() throws Exception {
    }
    
	@Override
	public QueryNode getParent()
	{
	    return parent;
	}
	
	@Override
	public Object getRawValue() {
		// This throws if the node has never been resolved or bound, because value is still null
		// then.
		return value.getRawValue();
	}
	
	@Override
	public void bindValue(Object value) {
	}
	/**
	 * Set the result value of this object.
	 *
	 */
	@Override
	public void assignValue(Object o) {
		// Before resolve, there is no holder for the value, so the assignment is dropped silently.
		if (value instanceof ValueBase) {
			((ValueBase) value).setValue(o);
		} else if (value instanceof IndexedValue2) {
			((IndexedValue2) value).setValue(o);
		}
	}

	@Override
	public void resolve(QueryContext3 context) throws Exception
	{
		// Resolution runs once. Later calls, even with another context, keep the first result.
		if (initialized) return;

		// A node without a source is a table column. Its value and description come later from
		// bind and fetchValue.
		if (!hasSource())
		{
			
		} 
		else if (isPrimitive() && ((ColumnExpression) source).isParameter()) {
			boolean quoted = context.isQuoted();
			// A primitive source naming a query parameter takes the parameter's value, text and
			// type as its constant; a literal is read as a constant below.
			Param param = context.getParam(((ColumnExpression)source).getParameterName());

			TypedConstant tc = new TypedConstant(param.getValue(), param.getText(), param.getType(), quoted);
			value = tc;
			String originalString = tc.toString();
			// The column width is the length of the constant's text. For example, a parameter
			// rendered as "12345" gives a width of 5.
			resolved = createStub(param.getName(), param.getType(), originalString.length(), context);
		}
		else {
			SqlValue so = source.getConstantValue();
			// A null constant is rendered as "<null>", so its width is 6 and an unaliased column
			// is named "<null>".
			String originalString = so.getString("<null>");
			value = wrapValue(so, originalString, context);
			String nameAlias = getAlias();
			if (nameAlias == null || nameAlias.length() == 0) {
				// With no alias, the column is named after the constant's own text.
				nameAlias = originalString;
			}
			resolved = createStub(nameAlias, so.getType(), originalString.length(), context);
		}
		
		// Once set, nullable is never cleared here. A pseudo column also makes the node nullable.
		this.nullable = this.nullable || QueryUtils.isPseudoColumn(resolved);
		
		initialized = true;
	}

	/**
     * Wraps a scalar value into a typed constant holding its data.
     *
     */
    public static Row wrapValue(SqlValue so, String originalString, QueryContext3 context) throws Exception {
        ValueType vt = so.getValueType();
        int type = so.getType();
        if (vt == ValueType.BOOLEAN) {
            // A null value stays null instead of becoming false.
            Boolean bol = so.getValue() == null ? (Boolean) null : Boolean.valueOf(
                    so.getBoolean(false));
            return new TypedConstant(bol, originalString, type, false);
        }
        else if (vt == ValueType.DATETIME) {
            Object obj = so.getValue();
            // Values that already have a date-time or formatter form are kept as they are.
            if( obj instanceof DateTimeValue || obj instanceof NumberFormatter )
                return new TypedConstant(obj, originalString, type, context.isQuoted());
            
            // DATE and TIME values are converted from their string form by the context converter.
            // Other date-time types are read directly as a node.
            DateTimeValue objectValue = obj == null ? (DateTimeValue) null : ((type == Types.DATE || type == Types.TIME) ? (DateTimeValue) context.getValueConverter(true).convert((Object) so.getString((String) null), type, 0) : so.getNode((DateTimeValue) null));
            return new TypedConstant(objectValue, originalString, type, context.isQuoted());
        }
        else if (vt == ValueType.NUMBER) {
            Object v = so.getValue();
            // A number held as a string is re-read as an object, with BigDecimal 0.0 as the
            // fallback.
            Object objectValue = v instanceof String ? so.getObject(new BigDecimal("0.0"))
                    : v;

            return new TypedConstant(objectValue, originalString, type, false);
        }
        else if (vt == ValueType.NULL) {
            return TypedConstant.NULL;
        }
        else 
        if (vt == ValueType.STRING) {
            return new TypedConstant(so.getString((String) null), originalString,
                    type, false);
        }
        return new TypedConstant(so.getValue(), originalString, type, false);
    }
    
	/**
	 * Get the value of this object in the specified row.
	 *
	 */
	@Override
	public Row fetchValue(Target row) throws Exception
	{
		// A nullable node that is not bound to a column yields NULL even if it has a source.
		if (isNullable() && position < 0) return TypedConstant.NULL;
		if (!hasSource()) {
			if (position < 0) {
				// not bound to a result column
				return TypedConstant.NULL;
			}
			
			// Only source-less nodes read from the row. The fetched value is cached in value and
			// returned by later calls.
			value = row.getValue(position);
		}
		return value;
	}

	@Override
	public Row fetchByIndex(Target row) throws Exception
	{
		// Returns null when there is no key index, no row, or the row is too short.
		return (keyIndex >= 0 && row != null && row.size() > keyIndex) ? row.getValue(keyIndex) : null;
	}
	
	/**
     * Compares value of base object with value of another base object.
     *
     */
	@Override
	public int compareValue(Row b, QueryContext3 context) {
	    // Null sorts before any value and two nulls are equal. -Integer.MAX_VALUE is used instead
	    // of MIN_VALUE so that negating the result cannot overflow.
	    return value == null ? 
	            b == null ? 0 : -Integer.MAX_VALUE :
            b == null ? 
                    Integer.MAX_VALUE : value.compareValue(b, context);
	}
	
	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}
	
	@Override
	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}
	
	@Override
	public int getKeyIndex() {
		return keyIndex;
	}

	/**
	 * Sets the secondary index of the object, or of its parent if it has one.
	 *
	 */
	@Override
	public void setSecondaryIndex(int secondaryIndex) {
	    // A node with an expression parent stores the index on the parent only, so getSecondaryIndex here
	    // keeps returning this node's own value.
	    if (getParent() instanceof Expression3)
	        ((Expression3) getParent()).setSecondaryIndex(secondaryIndex);
	    else
	        this.secondaryIndex = secondaryIndex;
	}

	/**
	 * Gets the secondary index of the object.
	 *
	 */
	@Override
	public int getSecondaryIndex() {
		return secondaryIndex;
	}
	
	@Override
	public boolean isEmpty() {
		return value == null || value.isEmpty();
	}

	/**
	 * The node as a row value (the child of a group node): the value it holds, null before it is
	 * resolved or fetched.
	 */
	@Override
	public Object getValue() {
		return value == null ? null : value.getValue();
	}

	@Override
	public boolean isNull() {
		return isEmpty();
	}

	@Override
	public int getIndex() {
		return getPosition();
	}

	@Override
	public int getDefaultType() {
		return value == null ? DialectConstants.types.string.getCode() : value.getDefaultType();
	}
	
	@Override
	public int getTypeCode()
	{
	    // -99 is returned while there is no value.
	    return value == null ? -99 : value.getTypeCode();
	}

	@Override
	public void onPairChanged(Clause removed, Clause added) {
	    
	}
	
	@Override
	public List<Clause> getPairs() {
	    return null;
	}
	
	/**
	 * Checks whether QueryNode has compatible value, table and name.
	 */
	@Override
	public boolean isEquivalentTo(QueryNode node, QueryContext3 context) throws Exception {
	    if (node instanceof Expression3) {
	        Expression3 other = ((Expression3) node); 
	        // A parameter node only matches another parameter node, compared by parameter name
	        // without case.
	        if (isPrimitive() || other.isPrimitive()) {
        		if (isPrimitive() && other.isPrimitive()) {
        			ColumnExpression v1 = (ColumnExpression)getSource();
        			ColumnExpression v2 = (ColumnExpression)other.getSource();
        			if (v1.isParameter() || v2.isParameter())
        				return v1.isParameter() && v2.isParameter()
        						&& QueryUtils.equalsIgnoreCase(v1.getParameterName(), v2.getParameterName());
        		} else {
        			return false;
        		}
        	}
        	
	        // A constant never equals a column reference.
	        if (hasSource() ^ other.hasSource()) return false;
	        
	        if (hasSource()) {
	            // Both sides must be resolved before their constant values can be compared.
	            this.resolve(context);
	            other.resolve(context);
	            return compareValue(other.fetchValue(null), context) == 0;
	        }
            // Column references match on name and table alias, both without case. This requires
            // both tables to be non-null.
            if (!QueryUtils.equalsIgnoreCase(getName(), other.getName())
                    || !QueryUtils.equalsIgnoreCase(getTable().getAlias(),
                    other.getTable().getAlias())) 
            {
                return false;
			}
		}
		else if (!QueryUtils.equalsIgnoreCase(getLabel(), node.getName())) {
			
			return false;
		}

		// Even when the names match, the children must match as well.
		return AbstractNamedNode.childrenEqual(this, node, context);
	}
	
    @Override
    public Row getLiteral()
    {
        return null;
    }

	@Override
	public String getLabel() {
		return getName();
	}
	
	@Override
	public Expression2 getSource() {
		return source;
	}
	
	@Override
	public QueryNode[] asArray()
	{
	    return new QueryNode[] { this };
	}
	
	/**
	 * Generate the record describing this result column.
	 *
	 */
	@Override
	public ColumnSpec toRecord(int columnIndex, int queryId) {
		// Without resolve or bind, there is no description. The message names the column as
		// alias.name or table.name, or just the name when there is no table.
		if (resolved == null) {
            String objName_s;
            if (table == null) {
                objName_s = name;
            } else {
                objName_s = (table.hasDistinctAlias() ? table.getAlias() : table.getName()) + "." + 
                name;
            }
            throw new RuntimeException("Object with name "+objName_s+" is not existing ");
        }
        return ColumnSpec.copyWithValues(columnIndex, resolved.getTable(), resolved.getColumnName(), 
                resolved.getColumn(), resolved.getAlias(), resolved);
	}

    /**
     * Sets a position of the object and resolved values based on the target
     * column description. 
     *
     */
    @Override
    public void bind(int position, ColumnSpec target) {
        // A "*" reference takes the name and alias of the target column it is bound to.
        if( QueryUtils.equalsIgnoreCase(getName(), "*") ) {
            this.name = target.getAlias();
            this.alias = target.getAlias();
        }
        this.position = position;
        String objName_s = getDisplayName();
        String tableName, columnName;
        // Nested-query references take table and column names from the target. Other nodes use
        // their own table name and display name, so getTable must be non-null for them.
        boolean isSpecialObj = ( this instanceof QueryResolver2.NestedQueryRef ) || ( !QueryUtils.isEmpty(objName_s) && objName_s.startsWith("NESTED_QUERY_mq1234567890"));
        if(  isSpecialObj) {
            this.name = target.getColumn();
            tableName = target.getTable();
            columnName = target.getColumnName();
        } else {
            tableName = getTable().getName();
            columnName = getDisplayName();
        }
        this.resolved = ColumnSpec.copyWithValues(target.getId(),
                tableName, columnName, getLabel(),
                getAlias(), target);
    }
    
    @Override
    public boolean isNullable() {
		return nullable;
	}

	@Override
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	@Override
	public boolean isDeferred() {
        return false;
    }

	@Override
	public int getOrdinal() {
		return ordinal;
	}
	
	protected void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public QueryContext2 getContext() {
		return context;
	}
}
