package LorbeVel;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class SingleStoreDialect extends BaseDialect
{
	public SingleStoreDialect(SchemaAccess cs2)
	{
		super(cs2);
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
		ColumnSpec[] columns2 = super.getColumns(catalog, schema, table, columns);
		// Columns listed by SHOW KEYS are replaced with copies whose key flag is true; all other
		// attributes are carried over unchanged.
		ResultSetReader rs = executeSimpleQuery("SHOW KEYS FROM " + getQualifiedName(TableName.builder(catalog, schema, table).build()), null);
		while (rs.next())
		{
			String column = rs.getString("COLUMN_NAME");
			
			for (int i=0; i<columns2.length; i++)
			{
				ColumnSpec column2 = columns2[i];
				// Names are compared ignoring case. A column named by several keys is just marked
				// again.
				if (StringUtils.equalsIgnoreCase(column, column2.getColumn()))
				{
				    // COPY THE COLUMN, MARKING IT AS A KEY
				    columns2[i] = ColumnSpec.copyWithValues(column2, column2.getId(), column2.getCatalog(), 
											column2.getSchema(), column2.getTable(), 
											column2.getTableAlias(), column2.getColumn(), 
											column2.getLabel(), column2.getDataType(), 
											column2.getTypeName(), column2.getPrecision(), 
											column2.getScale(), column2.getLength(),column2.isUnsigned(), 
											column2.isAutoIncrement(), column2.isNullable(),
											column2.isSearchable(), column2.isCaseSensitive(), true, 
											column2.isReadOnly(),column2.getComment(), column2.getDefaultValue());
					
				}
			}
		}
		return columns2;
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
		// Code 12 is VARCHAR. createFormat substitutes the length, so a length of 100 gives
		// VARCHAR(100).
		mapping.typeName = "VARCHAR";
		mapping.sqlType = 12;
		mapping.precision = 255;
		mapping.createFormat = "VARCHAR({0})";
		mapping.createParams = "length";
		mapping.genericTypeName = "VARCHAR";
		mapping.ignoreLength = false;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "LONGTEXT";
		mapping.sqlType = 12;
		mapping.precision = 2147483647;
		mapping.createFormat = "LONGTEXT";
		mapping.createParams = null;
		mapping.genericTypeName = "VARCHAR";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "CHAR";
		mapping.sqlType = 1;
		mapping.precision = 255;
		mapping.createFormat = "CHAR({0})";
		mapping.createParams = "length";
		mapping.genericTypeName = "CHAR";
		mapping.ignoreLength = false;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		// Serves CHAR (code 1) values that go to LONGTEXT, with VARCHAR (12) as the base type.
		mapping = new TypeMapping();
		mapping.typeName = "LONGTEXT";
		mapping.baseSqlType = 12;
		mapping.sqlType = 1;
		mapping.precision = 2147483647;
		mapping.createFormat = "LONGTEXT";
		mapping.createParams = null;
		mapping.genericTypeName = "CHAR";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "BIT";
		// Code 16 is BOOLEAN in JDBC.
		mapping.sqlType = 16;
		mapping.precision = 5;
		mapping.createFormat = "BIT";
		mapping.createParams = null;
		mapping.genericTypeName = "BIT";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "LONGBLOB";
		mapping.sqlType = -2;
		mapping.precision = 2147483647;
		mapping.createFormat = "LONGBLOB";
		mapping.createParams = null;
		mapping.genericTypeName = "BINARY";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "LONGBLOB";
		mapping.sqlType = -3;
		mapping.precision = 2147483647;
		mapping.createFormat = "LONGBLOB";
		mapping.createParams = null;
		mapping.genericTypeName = "VARBINARY";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "BIGINT";
		mapping.sqlType = -5;
		mapping.precision = 19;
		mapping.createFormat = "BIGINT";
		mapping.createParams = null;
		mapping.genericTypeName = "BIGINT";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "INT";
		mapping.sqlType = 4;
		mapping.precision = 10;
		mapping.createFormat = "INT";
		mapping.createParams = null;
		mapping.genericTypeName = "INTEGER";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "SMALLINT";
		mapping.sqlType = 5;
		mapping.precision = 5;
		mapping.createFormat = "SMALLINT";
		mapping.createParams = null;
		mapping.genericTypeName = "SMALLINT";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "FLOAT";
		mapping.sqlType = 6;
		mapping.precision = 24;
		mapping.createFormat = "FLOAT";
		mapping.createParams = null;
		mapping.genericTypeName = "FLOAT";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "DOUBLE";
		mapping.sqlType = 8;
		mapping.precision = 53;
		mapping.createFormat = "DOUBLE";
		mapping.createParams = null;
		mapping.genericTypeName = "DOUBLE";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		// DECIMAL is not auto-mapped. With no precision or scale given it is created as
		// DECIMAL(30, 0).
		mapping = new TypeMapping();
		mapping.typeName = "DECIMAL";
		mapping.sqlType = 3;
		mapping.precision = 65;
		mapping.createFormat = "DECIMAL({0}, {1})";
		mapping.createParams = "precision, scale";
		mapping.genericTypeName = "DECIMAL";
		mapping.ignoreLength = true;
		mapping.autoMapped = false;
		mapping.defaultPrecision = "30";
		mapping.defaultScale = "0";
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "DATE";
		mapping.sqlType = 91;
		mapping.precision = 3;
		mapping.createFormat = "DATE";
		mapping.createParams = null;
		mapping.genericTypeName = "DATE";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "TIME";
		mapping.sqlType = 92;
		mapping.precision = 5;
		mapping.createFormat = "TIME";
		mapping.createParams = null;
		mapping.genericTypeName = "TIME";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "DATETIME";
		mapping.sqlType = 93;
		mapping.precision = 6;
		// The precision is placed in the parentheses, so 6 gives DATETIME(6).
		mapping.createFormat = "DATETIME({0})";
		mapping.createParams = "precision";
		mapping.genericTypeName = "TIMESTAMP";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mapping.aliases = new String[] { "DATETIME" };
		mappings.add(mapping);
		
		// EXTENDED TYPES
		
		mapping = new TypeMapping();
		mapping.typeName = "UNSIGNED TINYINT";
		mapping.sqlType = 994;
		mapping.baseSqlType = -6;
		mapping.precision = 3;
		mapping.createFormat = "UNSIGNED TINYINT";
		mapping.createParams = null;
		mapping.genericTypeName = "UNSIGNED TINYINT";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "UNSIGNED SMALLINT";
		mapping.sqlType = 1005;
		mapping.baseSqlType = 5;
		mapping.precision = 5;
		mapping.createFormat = "UNSIGNED SMALLINT";
		mapping.createParams = null;
		mapping.genericTypeName = "UNSIGNED SMALLINT";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "UNSIGNED INT";
		mapping.sqlType = 1004;
		mapping.baseSqlType = 4;
		mapping.precision = 10;
		mapping.createFormat = "UNSIGNED INT";
		mapping.createParams = null;
		mapping.genericTypeName = "UNSIGNED INTEGER";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		mapping.typeName = "UNSIGNED BIGINT";
		mapping.sqlType = 995;
		mapping.baseSqlType = -5;
		mapping.precision = 19;
		mapping.createFormat = "UNSIGNED BIGINT";
		mapping.createParams = null;
		mapping.genericTypeName = "UNSIGNED BIGINT";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		// A UUID is stored as a 36-character VARCHAR; it is not auto-mapped.
		mapping.typeName = "VARCHAR(36)";
		mapping.sqlType = 66647;
		mapping.baseSqlType = 12;
		mapping.precision = 36;
		mapping.createFormat = "VARCHAR({0})";
		mapping.createParams = null;
		mapping.genericTypeName = "UUID";
		mapping.ignoreLength = false;
		mapping.autoMapped = false;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		mapping = new TypeMapping();
		// TIMESTAMP carries the time-zone-aware generic type, with base type 93 (TIMESTAMP).
		mapping.typeName = "TIMESTAMP";
		mapping.sqlType = 132184;
		mapping.baseSqlType = 93;
		mapping.precision = 6;
		mapping.createFormat = "TIMESTAMP({0})";
		mapping.createParams = "precision";
		mapping.genericTypeName = "TIMESTAMP_TZ";
		mapping.ignoreLength = true;
		mapping.autoMapped = true;
		mapping.defaultPrecision = null;
		mapping.defaultScale = null;
		mappings.add(mapping);
		
		return mappings;
	}
	
	
	
	protected String buildUpsertSql(String targetTable, String intermediateTable, List<String> columns, int[] precisions)
			throws Exception
	{
		StringBuilder column7 = new StringBuilder();
		StringBuilder value = new StringBuilder();
		
		for (int i = 0; i < columns.size(); i++)
		{
			String column = (String)columns.get(i);
			// A comma goes in before every column except the first.
			if (value.length() > 0)
			{
				column7.append(",");
				value.append(",");
			}

			column7.append(quoteIdentifier(column));
			// Each column is updated from the incoming row's value: for columns a and b this gives
			// a=VALUES(a),b=VALUES(b).
			value.append(quoteIdentifier(column)).append("=").append("VALUES(").append(quoteIdentifier(column)).append(")");

		}

		// The columns are selected from the intermediate table into the target table; on a
		// duplicate key the existing row is updated.
		return "INSERT INTO " + targetTable + "(" + column7 + ") SELECT " 
				+ column7.toString() + " FROM " + intermediateTable + " AS B ON DUPLICATE KEY UPDATE " 
				+ value.toString();
	}
	
	
	
	@Override
	public void mergeTableWithColumns(Expression b2, Expression t2, ColumnSpec[] t3provided,
			ColumnSpec[] t3, Context2 bulkContext) throws Exception
	{
		String targetTable = getQualifiedName(b2);
		String intermediateTable = getQualifiedName(t2);
		
		StringBuilder column7 = new StringBuilder();
		StringBuilder value = new StringBuilder();
		
		for (int i = 0; i < t3provided.length; i++)
		{
			String column = (String)t3provided[i].getColumn();
			if (value.length() > 0)
			{
				column7.append(",");
				value.append(",");
			}
			
			column7.append(quoteIdentifier(column));
			value.append(quoteIdentifier(column)).append("=").append("VALUES(").append(quoteIdentifier(column)).append(")");			
		}
		
		// This statement inserts into the intermediate table, selecting from the target, which is
		// the reverse of buildUpsertSql.
		String q = "INSERT INTO " + intermediateTable + "(" + column7 + ") SELECT " 
				+ column7.toString() + " FROM " + targetTable + " AS B ON DUPLICATE KEY UPDATE " 
				+ value.toString();
		
		executeRequest(new QueryRef(new ExprParser(q, null, QueryType.UNKNOWN), 1), null, 0);
					
	}
	
	
	
	
	public static boolean isSingleStoreDriver(String dialect)
	{
		// A null or empty name is never a match; otherwise the driver class name is searched for
		// ignoring case.
		return !StringUtils.isEmpty(dialect) && StringUtils.containsIgnoreCase(dialect, "cdata.jdbc.singlestore.SingleStoreDriver");
	}


}
