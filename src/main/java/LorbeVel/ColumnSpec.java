package LorbeVel;

import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

/**
 * Immutable description of one table column: names, JDBC type, size, packed boolean flags and
 * optional type info entries.
 */
public class ColumnSpec implements MetadataObject
{
	/**
	 * Defaults to VARCHAR with precision 2000; the given type name is passed as the column remark,
	 * not stored.
	 */
	public ColumnSpec(String pColumn, String pDataTypeName)
	{
		this(-1, "", "", "", "", pColumn, pDataTypeName, Types.VARCHAR, 2000, 0, 0, false, false, false, true, true, false, false, null, null, null);
	}

	/** Of the given type, with the default precision 2000. */
	public ColumnSpec(String pColumn, int pDataType)
	{
		this(pColumn, pDataType, 2000);
	}

	public ColumnSpec(String pColumn, int pDataType, int pPrecision)
	{
		this(-1, "", "", "", "", pColumn, null, pDataType, pPrecision, 0, 0, false, false, false, true, true, false, false, null, null, null);
	}

	public ColumnSpec(int pId, String pTable, String pTableRemark, String pColumn, String pColumnRemark, int pDataType, int pPrecision)
	{
		this(pId, "", "", pTable, pTableRemark, pColumn, pColumnRemark, pDataType, pPrecision, 0, 0, false, false, false, true, true, false, false, null, null, null);
	}

	public ColumnSpec(String pTable, String pTableRemark, String pColumn, String pColumnRemark, int pDataType, int pPrecision)
	{
		this(-1, "", "", pTable, pTableRemark, pColumn, pColumnRemark, pDataType, pPrecision, 0, 0, false, false, false, true, true, false, false, null, null, null);
	}

	/**
	 * Copies everything but the id; table and column remarks are dropped as null.
	 */
	public ColumnSpec(int pId, ColumnSpec pColumn)
	{
		this(pId, pColumn.catalog, pColumn.schema, pColumn.table, null, pColumn.column, null, pColumn.dataType, pColumn.decimalDigits, pColumn.precision, pColumn.scale, pColumn.radix, pColumn.flags, pColumn.defaultValue, pColumn.comment, pColumn.typeInfo);
	}

	public ColumnSpec(int pId, String pTable, String pTableRemark, ColumnSpec pColumn)
	{
		this(pId, pColumn.catalog, pColumn.schema, pTable, pTableRemark, pColumn.column, null, pColumn.dataType, pColumn.decimalDigits, pColumn.precision, pColumn.scale, pColumn.radix, pColumn.flags, pColumn.defaultValue, pColumn.comment, pColumn.typeInfo);
	}

	public ColumnSpec(int pId, String pCatalog, String pSchema, String pTable, String pColumn, int pDataType, int pPrecision, int pScale, int pRadix, boolean pIsUnsigned, boolean pIsAutoIncrement, boolean pIsNullable, boolean pIsSearchable, boolean pIsCaseSensitive, boolean pIsFixedScale, boolean pIsReadOnly, String pDefaultValue, String pComment, Hashtable pTypeInfoHash)
	{
		// Passes the table and column names again as their own remarks.
		this(pId, pCatalog, pSchema, pTable, pTable, pColumn, pColumn, pDataType, pPrecision, pScale, pRadix, pIsUnsigned, pIsAutoIncrement, pIsNullable, pIsSearchable, pIsCaseSensitive, pIsFixedScale, pIsReadOnly, pDefaultValue, pComment, pTypeInfoHash);
	}

	public ColumnSpec(int pId, String pCatalog, String pSchema, String pTable, String pTableRemark, String pColumn, String pColumnRemark, int pDataType, int pPrecision, int pScale, int pRadix, boolean pIsUnsigned, boolean pIsAutoIncrement, boolean pIsNullable, boolean pIsSearchable, boolean pIsCaseSensitive, boolean pIsFixedScale, boolean pIsReadOnly, String pDefaultValue, String pComment, Hashtable pTypeInfoHash)
	{
		// Decimal digits default to 0 here, so binary types get 1 in the main constructor.
		this(pId, pCatalog, pSchema, pTable, pTableRemark, pColumn, pColumnRemark, pDataType, 0, pPrecision, pScale, pRadix, pIsUnsigned, pIsAutoIncrement, pIsNullable, pIsSearchable, pIsCaseSensitive, pIsFixedScale, pIsReadOnly, pDefaultValue, pComment, pTypeInfoHash);
	}

	public ColumnSpec(int pId, String pCatalog, String pSchema, String pTable, String pTableRemark, String pColumn, String pColumnRemark, int pDataType, int pDecimalDigits, int pPrecision, int pScale, int pRadix, boolean pIsUnsigned, boolean pIsAutoIncrement, boolean pIsNullable, boolean pIsSearchable, boolean pIsCaseSensitive, boolean pIsFixedScale, boolean pIsReadOnly, String pDefaultValue, String pComment, Hashtable pTypeInfoHash)
	{
		this(pId, pCatalog, pSchema, pTable, pTableRemark, pColumn, pColumnRemark, pDataType, pDecimalDigits, pPrecision, pScale, pRadix, PairListUtil.packFlags(pIsUnsigned, pIsAutoIncrement, pIsNullable, pIsSearchable, pIsCaseSensitive, pIsFixedScale, pIsReadOnly), pDefaultValue, pComment, ParameterSet2.removeMatching(null, pTypeInfoHash));
	}

	/** The type info as a name, value, name, value... list (as the driver's result metadata gives it). */
	public ColumnSpec(int pId, String pCatalog, String pSchema, String pTable, String pTableRemark, String pColumn, String pColumnRemark, int pDataType, int pDecimalDigits, int pPrecision, int pScale, int pRadix, boolean pIsUnsigned, boolean pIsAutoIncrement, boolean pIsNullable, boolean pIsSearchable, boolean pIsCaseSensitive, boolean pIsFixedScale, boolean pIsReadOnly, String pDefaultValue, String pComment, List pTypeInfoList)
	{
		this(pId, pCatalog, pSchema, pTable, pTableRemark, pColumn, pColumnRemark, pDataType, pDecimalDigits, pPrecision, pScale, pRadix, PairListUtil.packFlags(pIsUnsigned, pIsAutoIncrement, pIsNullable, pIsSearchable, pIsCaseSensitive, pIsFixedScale, pIsReadOnly), pDefaultValue, pComment, ParameterSet2.ofValues(pTypeInfoList));
	}

	public ColumnSpec(int pId, String pCatalog, String pSchema, String pTable, String pColumn, int pDataType, int pDecimalDigits, int pPrecision, int pScale, int pRadix, boolean pIsUnsigned, boolean pIsAutoIncrement, boolean pIsNullable, boolean pIsSearchable, boolean pIsCaseSensitive, boolean pIsFixedScale, boolean pIsReadOnly, String pDefaultValue, String pComment, List<String> pTypeInfoList)
	{
		this(pId, pCatalog, pSchema, pTable, null, pColumn, null, pDataType, pDecimalDigits, pPrecision, pScale, pRadix, PairListUtil.packFlags(pIsUnsigned, pIsAutoIncrement, pIsNullable, pIsSearchable, pIsCaseSensitive, pIsFixedScale, pIsReadOnly), pDefaultValue, pComment, ParameterSet2.ofValues(pTypeInfoList));
	}

	/**
	 * Remarks are accepted but never stored, which is why getRemarks and getDataTypeName always
	 * return null.
	 */
	protected ColumnSpec(int pId, String pCatalog, String pSchema, String pTable, String pTableRemark, String pColumn, String pColumnRemark, int pDataType, int pDecimalDigits, int pPrecision, int pScale, int pRadix, byte pFlags, String pDefaultValue, String pComment, ParameterSet2 pTypeInfo)
	{
		id = pId;
		catalog = pCatalog;
		schema = pSchema;
		table = pTable;
		column = pColumn;
		dataType = pDataType;
		// Types -2 and -3 (BINARY and VARBINARY) with no decimal digits get 1 instead of 0; any
		// other value is cast to a byte, so values above 127 wrap.
		if (dataType != Types.BINARY && dataType != Types.VARBINARY || pDecimalDigits != 0)
			decimalDigits = (byte)pDecimalDigits;
		else
			decimalDigits = 1;
		precision = pPrecision;
		scale = pScale;
		radix = pRadix;
		flags = pFlags;
		defaultValue = pDefaultValue;
		comment = pComment;
		typeInfo = pTypeInfo;
	}

	/**
	 * Builds from the given values but reuses the type info of pColumn, which must not be null.
	 */
	public static ColumnSpec copyWith(ColumnSpec pColumn, int pId, String pCatalog, String pSchema, String pTable, String pTableRemark, String pColumn2, String pColumnRemark, int pDataType, int pDecimalDigits, int pPrecision, 
            int pScale, int pRadix, boolean pIsUnsigned, boolean pIsAutoIncrement, boolean pIsNullable, boolean pIsSearchable, 
            boolean pIsCaseSensitive, boolean pIsFixedScale, boolean pIsReadOnly, String pDefaultValue, String pComment)
	{
		return new ColumnSpec(pId, pCatalog, pSchema, pTable, pTableRemark, pColumn2, pColumnRemark, pDataType, pDecimalDigits, pPrecision,
				pScale, pRadix, PairListUtil.packFlags(pIsUnsigned,
						pIsAutoIncrement, pIsNullable, pIsSearchable,
						pIsCaseSensitive, pIsFixedScale, pIsReadOnly),
				pDefaultValue, pComment, pColumn.typeInfo);
	}

	public static ColumnSpec create(int pId, String pCatalog, String pSchema, String pTable, String pColumn, int pDataType, int pDecimalDigits, 
            int pPrecision, int pScale, int pRadix, boolean pIsUnsigned, boolean pIsAutoIncrement, boolean pIsNullable, 
            boolean pIsSearchable, boolean pIsCaseSensitive, boolean pIsFixedScale, boolean pIsReadOnly, String pDefaultValue,
            String pComment, ParameterSet2 pTypeInfo)
	{
		return new ColumnSpec(pId, pCatalog, pSchema, pTable, null, pColumn,
				null, pDataType, pDecimalDigits, pPrecision, pScale, pRadix,
				PairListUtil.packFlags(pIsUnsigned, pIsAutoIncrement,
						pIsNullable, pIsSearchable, pIsCaseSensitive,
						pIsFixedScale, pIsReadOnly), pDefaultValue, pComment,
				pTypeInfo);
	}

	/**
	 * A copy of pColumn with the given id, table and column names and remarks (aliases).
	 */
	public static ColumnSpec copyWithValues(int pId, String pTable, String pTableRemark, String pColumn2, String pColumnRemark, ColumnSpec pColumn)
	{
		return new ColumnSpec(pId, pColumn.catalog, pColumn.schema, pTable, pTableRemark, pColumn2, pColumnRemark, pColumn.dataType, pColumn.decimalDigits, pColumn.precision, pColumn.scale, pColumn.radix, pColumn.flags, pColumn.defaultValue, pColumn.comment, pColumn.typeInfo);
	}

	/**
	 * Builds from the given values, keeping the decimal digits and type info of pColumn; the type
	 * name, like the remarks, is not stored.
	 */
	public static ColumnSpec copyWithValues(ColumnSpec pColumn, int pId, String pCatalog, String pSchema, String pTable, String pTableRemark, String pColumn2, String pColumnRemark, int pDataType, String pDataTypeName, int pPrecision,
            int pScale, int pRadix, boolean pIsUnsigned, boolean pIsAutoIncrement, boolean pIsNullable, boolean pIsSearchable,
            boolean pIsCaseSensitive, boolean pIsFixedScale, boolean pIsReadOnly, String pComment, String pDefaultValue)
	{
		return copyWith(pColumn, pId, pCatalog, pSchema, pTable, pTableRemark, pColumn2, pColumnRemark, pDataType, pColumn.decimalDigits, pPrecision,
				pScale, pRadix, pIsUnsigned, pIsAutoIncrement, pIsNullable, pIsSearchable, pIsCaseSensitive, pIsFixedScale, pIsReadOnly, pDefaultValue, pComment);
	}

	/** As copyWithValues(int, String, String, String, String, ColumnSpec). */
	public static ColumnSpec createColumn(int pId, String pTable, String pTableRemark, String pColumn2, String pColumnRemark, ColumnSpec pColumn)
	{
		return copyWithValues(pId, pTable, pTableRemark, pColumn2, pColumnRemark, pColumn);
	}

	/**
	 * A copy of pColumn with the given id, data type, table, column name and column remark (label).
	 */
	public static ColumnSpec createColumn(int pId, int pDataType, String pTable, String pColumn2, String pColumnRemark, ColumnSpec pColumn)
	{
		return new ColumnSpec(pId, pColumn.catalog, pColumn.schema, pTable, null, pColumn2, pColumnRemark, pDataType, pColumn.decimalDigits, pColumn.precision, pColumn.scale, pColumn.radix, pColumn.flags, pColumn.defaultValue, pColumn.comment, pColumn.typeInfo);
	}

	public static ColumnSpec removeMatching(ColumnSpec pColumn, Hashtable pTypeInfoHash)
	{
		return new ColumnSpec(pColumn.id, pColumn.catalog, pColumn.schema, pColumn.table, null, pColumn.column, null, pColumn.dataType, pColumn.decimalDigits, pColumn.precision, pColumn.scale, pColumn.radix, pColumn.flags, pColumn.defaultValue, pColumn.comment, ParameterSet2.removeMatching(pColumn.typeInfo, pTypeInfoHash));
	}

	/**
	 * Bit 1 of pMode upper-cases catalog, schema, table and column; without it the names are kept
	 * as they are, and mode 0 returns a plain copy.
	 */
	public static ColumnSpec upperCased(ColumnSpec pColumn, int pMode)
	{
		if(pColumn == null)
			return null;
		if(pMode == 0)
			return pColumn.copy();
		String catalog = pColumn.getCatalog();
		String schema = pColumn.getSchema();
		String table = pColumn.getTable();
		String column = pColumn.getColumn();
		if((pMode & 1) > 0)
		{
			if(catalog != null)
				catalog = catalog.toUpperCase();
			if(schema != null)
				schema = schema.toUpperCase();
			if(table != null)
				table = table.toUpperCase();
			if(column != null)
				column = column.toUpperCase();
		}
		return new ColumnSpec(pColumn.id, catalog, schema, table, null, column, null, pColumn.dataType, pColumn.decimalDigits, pColumn.precision, pColumn.scale, pColumn.radix, pColumn.flags, pColumn.defaultValue, pColumn.comment, pColumn.typeInfo);
	}

	public static ColumnSpec withId(ColumnSpec pColumn, int pId)
	{
		return new ColumnSpec(pId, pColumn.catalog, pColumn.schema, pColumn.table, null, pColumn.column, null, pColumn.dataType, pColumn.decimalDigits, pColumn.precision, pColumn.scale, pColumn.radix, pColumn.flags, pColumn.defaultValue, pColumn.comment, pColumn.typeInfo);
	}

	public int getId()
	{
		return id;
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	public String getTable()
	{
		return table;
	}

	public String getRemarks()
	{
		return null;
	}

	public String getColumn()
	{
		return column;
	}

	public String getDataTypeName()
	{
		return null;
	}

	public int getDataType()
	{
		return dataType;
	}

	public int getDecimalDigits()
	{
		return decimalDigits;
	}

	public int getPrecision()
	{
		return precision;
	}

	public int getScale()
	{
		return scale;
	}

	public int getRadix()
	{
		return radix;
	}

	/**
	 * Null when no "SystemDataType" entry is present.
	 */
	public String getSystemDataType()
	{
		return lookup("SystemDataType");
	}

	/**
	 * Flag bits: 1 nullable, 2 searchable, 4 case sensitive, 8 fixed scale, 0x10 read only, 0x20
	 * unsigned, 0x40 auto increment.
	 */
	public boolean isUnsigned()
	{
		return (flags & 0x20) != 0;
	}

	public boolean isAutoIncrement()
	{
		return (flags & 0x40) != 0;
	}

	public boolean isNullable()
	{
		return (flags & 1) != 0;
	}

	public boolean isSearchable()
	{
		return (flags & 2) != 0;
	}

	public boolean isCaseSensitive()
	{
		return (flags & 4) != 0;
	}

	public boolean isFixedScale()
	{
		return (flags & 8) != 0;
	}

	public boolean isReadOnly()
	{
		return (flags & 0x10) != 0;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public String getComment()
	{
		return comment;
	}

	public String lookup(String pName)
	{
		return ParameterSet2.getValue(typeInfo, pName);
	}

	// Other names of the members above, as the metadata readers call them.

	public String getName()
	{
		return getColumn();
	}

	public String getColumnName()
	{
		return getColumn();
	}

	public String getTableName()
	{
		return getTable();
	}

	public String getSchemaName()
	{
		return getSchema();
	}

	public String getCatalogName()
	{
		return getCatalog();
	}

	/** The id, as ColumnMetaData passes it back to the constructor. */
	public int getSource()
	{
		return getId();
	}

	/** The column size, kept as the precision (the size the constructors take). */
	public int getSize()
	{
		return getPrecision();
	}

	/**
	 * The column label or alias, given to the constructors as the column remark; remarks are not
	 * stored, so this is null and callers fall back to the column name.
	 */
	public String getLabel()
	{
		return getRemarks();
	}

	public String getColumnLabel()
	{
		return getLabel();
	}

	/** The length, kept as the decimal digits (the slot callers pass it in). */
	public int getLength()
	{
		return getDecimalDigits();
	}

	public boolean isPrimaryKey()
	{
		return isKey();
	}

	public String getColumnAlias()
	{
		return getLabel();
	}

	public String getAlias()
	{
		return getLabel();
	}

	/** The table alias (base name), given as the table remark: not stored, as getRemarks. */
	public String getTableAlias()
	{
		return getRemarks();
	}

	public String getBaseName()
	{
		return getTableAlias();
	}

	public int getType()
	{
		return getDataType();
	}

	/** How the column's value is kept, from the "StorageKind" type info (3: a reference the value is opened from); 0 when unset. */
	public int getStorageKind()
	{
		String kind = lookup("StorageKind");
		return StringUtils.isNullOrEmpty(kind) ? 0 : Integer.parseInt(kind.trim());
	}

	public int getSqlType()
	{
		return getDataType();
	}

	public String getTypeName()
	{
		return getDataTypeName();
	}

	/** Whether the column is part of the key; the key flag is kept as the fixed-scale flag (see ColumnsMetadataQuery). */
	public boolean isKey()
	{
		return isFixedScale();
	}

	/** Whether the column may be written: not read-only (the read-only flag is kept as the case-sensitive flag). */
	public boolean isWritable()
	{
		return !isCaseSensitive();
	}

	/** The value of a type info attribute, as lookup. */
	public String getAttribute(String pName)
	{
		return lookup(pName);
	}

	/** The value of a type info attribute, as lookup. */
	public String getProperty(String pName)
	{
		return lookup(pName);
	}

	public String[] getLookupNames()
	{
		return ParameterSet2.toArray(typeInfo);
	}

	/**
	 * Shares the type info object rather than copying it.
	 */
	public ColumnSpec copy()
	{
		return new ColumnSpec(id, catalog, schema, table, null, column, null, dataType, decimalDigits, precision, scale, radix, flags, defaultValue, comment, typeInfo);
	}

	ParameterSet2 getTypeInfo()
	{
		return typeInfo;
	}

	List<String> getTypeInfoList()
	{
		return typeInfo != null ? typeInfo.getEntries() : null;
	}

	@Override
	public Object clone()
	    throws CloneNotSupportedException
	{
		return copy();
	}

	protected final int id;
	protected final String catalog;
	protected final String schema;
	protected final String table;
	protected final String column;
	protected final int dataType;
	protected final int precision;
	protected final int scale;
	protected final int radix;
	protected final byte decimalDigits;
	protected final byte flags;
	protected final String comment;
	protected final String defaultValue;
	protected final ParameterSet2 typeInfo;
}
