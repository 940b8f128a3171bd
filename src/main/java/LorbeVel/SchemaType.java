package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class SchemaType
{
    // Static fields.
	private static Hashtable<String, Hashtable<String, String>> aSchemaHashtable = new Hashtable<String, Hashtable<String, String>>();
	private static Hashtable<String, List<String[]>> aTypeRowsHashtable = new Hashtable<String, List<String[]>>();

	// Instance fields
	private Hashtable<String, String> tableHashtable = new Hashtable<String, String>();
	private List<String[]> typeRows = new ArrayList<String[]>();

    /**
     * Instances come only from load(), so each one reflects a registered API or is an empty
     * schema.
     */
    private SchemaType()
    {
    }

	/**
	 * Returns the script text for a file name, or null for null, empty or unknown names. Lookup
	 * ignores case because keys are stored upper-cased, but the extension must match: "sys_tables"
	 * alone finds nothing.
	 */
	public String getScript(String tableName)
	{
		String type = null;
		
		if (tableName != null && tableName.length() > 0)
		{
			String sCaseType = tableName.toUpperCase();
			
			if (tableHashtable.containsKey(sCaseType))
				type = tableHashtable.get(sCaseType);
		}
		
		return type;
	}
	
	/**
	 * Returns the shared list for the API, not a copy, so changes made through it affect every
	 * SchemaType loaded for that API.
	 */
	public List<String[]> getRows()
	{
		return this.typeRows;
	}

	public boolean hasScript(String blendType)
	{
		return getScript(blendType) != null;
	}

	/**
	 * Names come back upper-cased, in Hashtable enumeration order, which is unspecified. Callers
	 * needing a stable order must sort.
	 */
	public String[] getScriptNames()
	{
		Enumeration<String> keys = tableHashtable.keys();
		
		String[] types = new String[tableHashtable.size()];
		
		int i = 0;
		while (keys.hasMoreElements())
		{
			// The array is sized from size() just before, so the index stays in range unless the
			// table changes during the loop.
			types[i++] = keys.nextElement();
		}
		
		return types;
	}
	
    public static SchemaType getDefault()
        throws ODataException
    {
    	return SchemaType.load("API");
    }
    
    /**
     * A null api throws NullPointerException from toUpperCase().
     */
    public static boolean hasApi(String api)
    {
    	String sApi = api.toUpperCase();
    	return aSchemaHashtable.containsKey(sApi);
    }

    /**
     * Never returns null. An unknown API yields an instance with an empty table and an empty row
     * list. A null api throws NullPointerException.
     */
    public static SchemaType load(String api)
        throws ODataException
    {
    	String sApi = api.toUpperCase();
        SchemaType type = new SchemaType();

        if (aSchemaHashtable.containsKey(sApi))
        {
        	// Assigns the shared static table and list by reference. Every instance for one API
        	// sees the same data.
        	type.tableHashtable = aSchemaHashtable.get(sApi);
        	type.typeRows = aTypeRowsHashtable.get(sApi);
        }
        
        return type;
    }

    /**
     * Runs after the static field initializers above, so both hashtables exist here. initRows()
     * must come first so the row list is registered for "API" too.
     */
    static
    {
        initRows();

        Hashtable<String, String> table = new Hashtable<String, String>();
        // Keys are upper-cased at registration to match the upper-casing in load() and hasApi().
        SchemaType.aSchemaHashtable.put("API".toUpperCase(), table);
        Object oRefTempObject = null;

        // File names are stored upper-cased because getScript() upper-cases its argument before
        // lookup.
        table.put("SYS_CONNECT.RSD", "<api:script xmlns:api=\"http://www.cdata.com/ns/apiscript/2\"><api:info title=\"Sys_Connect\" desc=\"This is a system table that you can use to test a connection.\"></api:info><api:call op=\"apisadoTestConnection\" in=\"_input\" /></api:script>");
        table.put("SYS_DATA.RSD", "<api:script xmlns:api=\"http://www.cdata.com/ns/apiscript/2\"><api:info title=\"sys_data\" desc=\"This is a system table that provides data from the specified OData service. Normally you do not use this table directly. It is used when you access data from custom lists.\"><attr name=\"Id\" desc=\"Name of the item being passed in.\" key=\"true\" /><input name=\"*\" desc=\"Input varies depending on the table.\" /></api:info><api:script method=\"GET\"><api:call op=\"apisadoExecuteODataSearch\" in=\"_input\"><api:push /></api:call></api:script><api:script method=\"MERGE\"><api:call op=\"apisadoExecuteODataUpdate\" input=\"_input\"><api:push /></api:call></api:script><api:script method=\"POST\"><api:call op=\"apisadoExecuteODataInsert\" input=\"_input\"><api:push /></api:call></api:script><api:script method=\"DELETE\"><api:call op=\"apisadoExecuteODataDelete\" input=\"_input\"><api:push /></api:call></api:script></api:script>");
        table.put("SYS_INDEXES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\"><attr name=\"IndexName\" desc=\"The name of the index.\" /><attr name=\"ColumnName\" desc=\"The name of the column.\" /><attr name=\"CatalogName\" desc=\"The name of the catalog.\" /><attr name=\"SchemaName\" desc=\"The name of the schema.\" /><attr name=\"TableName\" desc=\"The name of the table.\" /><attr name=\"IsUnique\" xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\" /><attr name=\"IsPrimary\" xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\" /><attr name=\"Type\" desc=\"The type of the column.\" /><attr name=\"SortOrder\" desc=\"The order used in the collation of the index.\" /><input name=\"TableName\" desc=\"The name of the table to list indexes for.\" /></rsb:info><rsb:push op=\"coreListIndexes\" /></rsb:script>");
        table.put("SYS_TABLECOLUMNS.RSD", "<api:script xmlns:api=\"http://www.cdata.com/ns/apiscript/2\"><api:info title=\"sys_tablecolumns\" desc=\"This script lists the table columns.\"><attr name=\"ColumnName\" desc=\"The name of the column.\" /><attr name=\"IsKey\" desc=\"Whether or not the column is a key.\" xs:type=\"boolean\" /><attr name=\"SystemDataType\" desc=\"The data type of the column.\" /><attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" /><attr name=\"Description\" desc=\"The description of the column.\" /><input name=\"TableName\" desc=\"The name of the table to describe.\" /></api:info><api:call op=\"apisadoListODataColumns\" input=\"_input\"><api:push /></api:call></api:script>");
        table.put("SYS_TABLES.RSD", "<api:script xmlns:api=\"http://www.cdata.com/ns/apiscript/2\"><api:info title=\"sys_tables\" desc=\"This lists the available tables.\"><attr name=\"Id\" /><attr name=\"SchemaName\" /><attr name=\"CatalogName\" /><attr name=\"TableType#\" /><attr name=\"TableName\" desc=\"The name of the table.\" /></api:info><api:call op=\"apisadoListODataTables\" in=\"_input\"><api:push /></api:call></api:script>");
        table.put("SYS_ACTIVATELICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\"><input name=\"ProductKey\" required=\"true\" desc=\"The product key to be activated.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>");
        table.put("SYS_CLEARMETADATACACHE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\"><input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" /><input name=\"Name\" desc=\"The table or procedure name.\" /></rsb:info><rsb:push op=\"coreClearMetadataCache\" /></rsb:script>");
        table.put("SYS_INSTALLTRIALLICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\"><input name=\"Name\" required=\"true\" desc=\"The user name.\" /><input name=\"Email\" required=\"true\" desc=\"The user email address.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>");
        table.put("SYS_EXTENSIONCOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\"><attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" /></rsb:info></rsb:script>");
    }

    /**
     * Registers the row list before rows are added, so it is present even when addRows() adds
     * nothing.
     */
    private static void initRows()
    {
        List<String[]> typeRows = new ArrayList<String[]>();
        SchemaType.aTypeRowsHashtable.put("API".toUpperCase(), typeRows);
        SchemaType.addRows(typeRows);
    }

    private static void addRows(List<String[]> typeRows)
    {
    	// Adds no rows.
    }
}
