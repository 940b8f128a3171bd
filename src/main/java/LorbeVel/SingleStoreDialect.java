package LorbeVel;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class SingleStoreDialect extends BaseDialect
{
	public SingleStoreDialect(SchemaAccess dataConnection)
	{
		super(dataConnection);
	}
	
	
	
	@Override
	public QueryOptions getSettings()
	{
		QueryOptions r = super.getSettings();
		
		// Every request created by this dialect logs its queries.
		r.logQueries = true;
		
		return r;
	}
	
	
	@Override
	public void commit() throws Exception
	{
		super.commit();
	}
	
	
	@Override
	public ColumnSpec[] getColumns(String catalog, String schema, String table, String columns) throws Exception 
	{
		ColumnSpec[] specs = super.getColumns(catalog, schema, table, columns);
		// Columns listed by SHOW KEYS are replaced with copies whose key flag is true; all other
		// attributes are carried over unchanged.
		ResultSetReader rs = executeSimpleQuery("SHOW KEYS FROM " + getQualifiedName(TableName.builder(catalog, schema, table).build()), null);
		while (rs.next())
		{
			String column = rs.getString("COLUMN_NAME");
			
			for (int i=0; i<specs.length; i++)
			{
				ColumnSpec spec = specs[i];
				// Names are compared ignoring case. A column named by several keys is just marked
				// again.
				if (StringUtils.equalsIgnoreCase(column, spec.getColumn()))
				{
				    // COPY THE COLUMN, MARKING IT AS A KEY
				    specs[i] = ColumnSpec.copyWithValues(spec, spec.getId(), spec.getCatalog(), 
											spec.getSchema(), spec.getTable(), 
											spec.getTableAlias(), spec.getColumn(), 
											spec.getLabel(), spec.getDataType(), 
											spec.getTypeName(), spec.getPrecision(), 
											spec.getScale(), spec.getLength(),spec.isUnsigned(), 
											spec.isAutoIncrement(), spec.isNullable(),
											spec.isSearchable(), spec.isCaseSensitive(), true, 
											spec.isReadOnly(),spec.getComment(), spec.getDefaultValue());
					
				}
			}
		}
		return specs;
	}	


	
	
	/** True for the cdata.jdbc SingleStore driver and connection class names. */
	public static boolean isFamily(String driverClassName)
	{
		return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.singlestore.SingleStoreConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.singlestore.SingleStoreDriver");
	}

	@Override
	public String getProviderName()
	{
		return "SingleStore";
	}

	
	
	@Override
	protected JdbcDriverFactory createDriver(String defaultDatabase, String database, HashMap<String, String> properties) throws Exception
	{
		// The driver is the fixed SingleStore JDBC class, so the database arguments and properties
		// are not used here.
		return JdbcDriverFactory.forUrl("cdata.jdbc.singlestore.SingleStoreDriver");
	}
	
	
	
	@Override
	public String buildSqlText(AbstractDatabaseCatalog node) throws Exception
	{
		// SELECT nodes are logged and rendered by a request context that uses this dialect's
		// identifier rules; every other node uses the base rendering.
		if (node instanceof Select)
		{
			Sql sql = new Sql(node);
			logMessage(5, "Invoking buildSqlText. SQL: {0}", new Object[]{sql.getText()});
			ApiRequestContext context = ApiRequestContext.createWithSettings(null);
			context.setTransaction(identifierCaseRules);
		    return context.buildStatementSql((Node) node);
		}
		
		return super.buildSqlText(node);
	}


	
	@Override
	protected String buildConnectionString(HashMap<String, String> properties) throws Exception
	{
		throw new ConnectorException("SingleStore", "The SingleStore could not invoked this method.");
	}

	
	

	@Override
	protected Vector createDataTypeList()
	{
		// Each entry maps a database type to a JDBC type code. LONGTEXT and LONGBLOB entries serve
		// types with unbounded length. Values of 994 and above are extended codes, and baseSqlType
		// gives the standard JDBC type they fall back to.
		Vector mappings = new Vector();

		TypeMapping mapping = null;
		
		// BASIC TYPES
		
		mapping = new TypeMapping();
		// createFormat substitutes the length, so a length of 100 gives VARCHAR(100).
		mapping.typeName = "VARCHAR";
		mapping.dataType = Types.VARCHAR;
		mapping.columnSize = 255;
		mapping.createFormat = "VARCHAR({0})";
		mapping.createParams = "length";
		mapping.localTypeName = "VARCHAR";
		mapping.fixedLength = false;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "LONGTEXT";
		mapping.dataType = Types.VARCHAR;
		mapping.columnSize = Integer.MAX_VALUE;
		mapping.createFormat = "LONGTEXT";
		mapping.createParams = null;
		mapping.localTypeName = "VARCHAR";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "CHAR";
		mapping.dataType = Types.CHAR;
		mapping.columnSize = 255;
		mapping.createFormat = "CHAR({0})";
		mapping.createParams = "length";
		mapping.localTypeName = "CHAR";
		mapping.fixedLength = false;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		// Serves CHAR (code 1) values that go to LONGTEXT, with VARCHAR (12) as the base type.
		mapping = new TypeMapping();
		mapping.typeName = "LONGTEXT";
		mapping.baseSqlType = Types.VARCHAR;
		mapping.dataType = Types.CHAR;
		mapping.columnSize = Integer.MAX_VALUE;
		mapping.createFormat = "LONGTEXT";
		mapping.createParams = null;
		mapping.localTypeName = "CHAR";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "BIT";
		mapping.dataType = Types.BOOLEAN;
		mapping.columnSize = 5;
		mapping.createFormat = "BIT";
		mapping.createParams = null;
		mapping.localTypeName = "BIT";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "LONGBLOB";
		mapping.dataType = Types.BINARY;
		mapping.columnSize = Integer.MAX_VALUE;
		mapping.createFormat = "LONGBLOB";
		mapping.createParams = null;
		mapping.localTypeName = "BINARY";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "LONGBLOB";
		mapping.dataType = Types.VARBINARY;
		mapping.columnSize = Integer.MAX_VALUE;
		mapping.createFormat = "LONGBLOB";
		mapping.createParams = null;
		mapping.localTypeName = "VARBINARY";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "BIGINT";
		mapping.dataType = Types.BIGINT;
		mapping.columnSize = 19;
		mapping.createFormat = "BIGINT";
		mapping.createParams = null;
		mapping.localTypeName = "BIGINT";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "INT";
		mapping.dataType = Types.INTEGER;
		mapping.columnSize = 10;
		mapping.createFormat = "INT";
		mapping.createParams = null;
		mapping.localTypeName = "INTEGER";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "SMALLINT";
		mapping.dataType = Types.SMALLINT;
		mapping.columnSize = 5;
		mapping.createFormat = "SMALLINT";
		mapping.createParams = null;
		mapping.localTypeName = "SMALLINT";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "FLOAT";
		mapping.dataType = Types.FLOAT;
		mapping.columnSize = 24;
		mapping.createFormat = "FLOAT";
		mapping.createParams = null;
		mapping.localTypeName = "FLOAT";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "DOUBLE";
		mapping.dataType = Types.DOUBLE;
		mapping.columnSize = 53;
		mapping.createFormat = "DOUBLE";
		mapping.createParams = null;
		mapping.localTypeName = "DOUBLE";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		// DECIMAL takes the precision and scale asked for (its precision is not fixed), with scales
		// from 0 to 30.
		mapping = new TypeMapping();
		mapping.typeName = "DECIMAL";
		mapping.dataType = Types.DECIMAL;
		mapping.columnSize = 65;
		mapping.createFormat = "DECIMAL({0}, {1})";
		mapping.createParams = "precision, scale";
		mapping.localTypeName = "DECIMAL";
		mapping.fixedLength = true;
		mapping.fixedPrecision = false;
		mapping.maximumScale = "30";
		mapping.minimumScale = "0";
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "DATE";
		mapping.dataType = Types.DATE;
		mapping.columnSize = 3;
		mapping.createFormat = "DATE";
		mapping.createParams = null;
		mapping.localTypeName = "DATE";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "TIME";
		mapping.dataType = Types.TIME;
		mapping.columnSize = 5;
		mapping.createFormat = "TIME";
		mapping.createParams = null;
		mapping.localTypeName = "TIME";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "DATETIME";
		mapping.dataType = Types.TIMESTAMP;
		mapping.columnSize = 6;
		// The precision is placed in the parentheses, so 6 gives DATETIME(6).
		mapping.createFormat = "DATETIME({0})";
		mapping.createParams = "precision";
		mapping.localTypeName = "TIMESTAMP";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mapping.aliases = new String[] { "DATETIME" };
		mappings.add(mapping);
		
		// EXTENDED TYPES
		
		mapping = new TypeMapping();
		mapping.typeName = "UNSIGNED TINYINT";
		mapping.dataType = 994;
		mapping.baseSqlType = Types.TINYINT;
		mapping.columnSize = 3;
		mapping.createFormat = "UNSIGNED TINYINT";
		mapping.createParams = null;
		mapping.localTypeName = "UNSIGNED TINYINT";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "UNSIGNED SMALLINT";
		mapping.dataType = 1005;
		mapping.baseSqlType = Types.SMALLINT;
		mapping.columnSize = 5;
		mapping.createFormat = "UNSIGNED SMALLINT";
		mapping.createParams = null;
		mapping.localTypeName = "UNSIGNED SMALLINT";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "UNSIGNED INT";
		mapping.dataType = 1004;
		mapping.baseSqlType = Types.INTEGER;
		mapping.columnSize = 10;
		mapping.createFormat = "UNSIGNED INT";
		mapping.createParams = null;
		mapping.localTypeName = "UNSIGNED INTEGER";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "UNSIGNED BIGINT";
		mapping.dataType = 995;
		mapping.baseSqlType = Types.BIGINT;
		mapping.columnSize = 19;
		mapping.createFormat = "UNSIGNED BIGINT";
		mapping.createParams = null;
		mapping.localTypeName = "UNSIGNED BIGINT";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		// A UUID is stored as a 36-character VARCHAR.
		mapping.typeName = "VARCHAR(36)";
		mapping.dataType = 66647;
		mapping.baseSqlType = Types.VARCHAR;
		mapping.columnSize = 36;
		mapping.createFormat = "VARCHAR({0})";
		mapping.createParams = null;
		mapping.localTypeName = "UUID";
		mapping.fixedLength = false;
		mapping.fixedPrecision = false;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		// TIMESTAMP carries the time-zone-aware generic type, with base type 93 (TIMESTAMP).
		mapping.typeName = "TIMESTAMP";
		mapping.dataType = 132184;
		mapping.baseSqlType = Types.TIMESTAMP;
		mapping.columnSize = 6;
		mapping.createFormat = "TIMESTAMP({0})";
		mapping.createParams = "precision";
		mapping.localTypeName = "TIMESTAMP_TZ";
		mapping.fixedLength = true;
		mapping.fixedPrecision = true;
		mapping.maximumScale = null;
		mapping.minimumScale = null;
		mappings.add(mapping);
		
		return mappings;
	}
	
	
	
	protected String buildUpsertSql(String targetTable, String intermediateTable, List<String> columns, int[] precisions)
			throws Exception
	{
		StringBuilder columnList = new StringBuilder();
		StringBuilder value = new StringBuilder();
		
		for (int i = 0; i < columns.size(); i++)
		{
			String column = columns.get(i);
			// A comma goes in before every column except the first.
			if (value.length() > 0)
			{
				columnList.append(",");
				value.append(",");
			}

			columnList.append(quoteIdentifier(column));
			// Each column is updated from the incoming row's value: for columns a and b this gives
			// a=VALUES(a),b=VALUES(b).
			value.append(quoteIdentifier(column)).append("=").append("VALUES(").append(quoteIdentifier(column)).append(")");

		}

		// The columns are selected from the intermediate table into the target table; on a
		// duplicate key the existing row is updated.
		return "INSERT INTO " + targetTable + "(" + columnList + ") SELECT " 
				+ columnList.toString() + " FROM " + intermediateTable + " AS B ON DUPLICATE KEY UPDATE " 
				+ value.toString();
	}
	
	
	
	@Override
	public void mergeTableWithColumns(Expression target, Expression source, ColumnSpec[] targetColumns,
			ColumnSpec[] sourceColumns, Context2 bulkContext) throws Exception
	{
		String targetTable = getQualifiedName(target);
		String intermediateTable = getQualifiedName(source);
		
		StringBuilder columnList = new StringBuilder();
		StringBuilder value = new StringBuilder();
		
		for (int i = 0; i < targetColumns.length; i++)
		{
			String column = targetColumns[i].getColumn();
			if (value.length() > 0)
			{
				columnList.append(",");
				value.append(",");
			}
			
			columnList.append(quoteIdentifier(column));
			value.append(quoteIdentifier(column)).append("=").append("VALUES(").append(quoteIdentifier(column)).append(")");			
		}
		
		// This statement inserts into the target table, selecting from the intermediate table, as
		// buildUpsertSql does.
		String q = "INSERT INTO " + targetTable + "(" + columnList + ") SELECT " 
				+ columnList.toString() + " FROM " + intermediateTable + " AS B ON DUPLICATE KEY UPDATE " 
				+ value.toString();
		
		executeRequest(new QueryRef(new ExprParser(q, null, QueryType.UNKNOWN), AbstractStatement.QUERY), null, 0);
					
	}
	
	
	
	
	public static boolean isSingleStoreDriver(String dialect)
	{
		// A null or empty name is never a match; otherwise the driver class name is searched for
		// ignoring case.
		return !StringUtils.isEmpty(dialect) && StringUtils.containsIgnoreCase(dialect, "cdata.jdbc.singlestore.SingleStoreDriver");
	}


}
