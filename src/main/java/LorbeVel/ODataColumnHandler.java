package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

abstract class ODataColumnHandler implements RequestHandler3
{
	protected Hashtable columnMap = new Hashtable();
	protected Vector columnNames = new Vector();
	protected AttributeItem requestParams = null;
	protected boolean selectAll = false;
	protected Hashtable selectMap = new Hashtable();
	protected boolean restrictColumns = true;
	protected OperationInfo operation = null;

	@Override
	public void handle(CallContext2 cx)
		throws ODataException
	{
		// Request parameters and column state are taken afresh on every call.
		requestParams = cx.getElement();
		selectMap.clear();
		columnNames.clear();
		columnMap.clear();
		operation = null;

		restrictColumns = true;

		// Column info is loaded only when odata:restrictcolumns is true; otherwise the handler
		// returns without touching selectMap.
		if (StringUtils.parseBoolean(requestParams.getValue("odata:restrictcolumns"), false))
			loadColumnInfo(cx);
		else
		{
			restrictColumns = false;
		}

		if (!(restrictColumns))
			return;

		String select = requestParams.getFirstValue("odata:select", true);

		if (!(ItemUtils.isEmpty(select)))
		{
			String[] colNames = StringUtils.splitValues(select, true);
			for (int i = 0; i < colNames.length; i++)
			{
				// Keys are lower-cased aliases that map back to the originally requested name; a
				// name with no known alias is kept as given.
				String name = getColumnAlias(colNames[i].toLowerCase());
				if (ItemUtils.isEmpty(name))
					name = colNames[i];
				selectMap.put(name.toLowerCase(), colNames[i]);
			}
		}
		// Select-all applies only when no columns were selected and the operation lists the "*"
		// column.
		selectAll = ((selectMap.size() <= 0) && (hasWildcardColumn(operation)));
	}

	private void loadColumnInfo(CallContext2 cx)
	{
		String columnInfo = requestParams.getFirstValue("priv:columninfo", true);
		if (!(StringUtils.isBlank(columnInfo)))
		{
			String[] colinfos = StringUtils.split(columnInfo, ',');

			for (int i = 0; i < colinfos.length; i++)
			{
				// Each entry has the form name@alias@type; an entry with fewer than three parts
				// causes an index error.
				String[] array = StringUtils.split(colinfos[i], '@');

				columnNames.add(array[0].toLowerCase());
				columnMap.put(array[0].toLowerCase(), new ColumnInfo(array[1],array[2]));
			}
		}
		else
		{
			// The current script block is preferred over an operation found by _opname.
			if (cx.state.scriptStack.size() > 0)
			{
				ScriptBlock scriptBlock = null;
				scriptBlock = (ScriptBlock)cx.state.scriptStack.peek();
				if (scriptBlock != null)
					operation = scriptBlock.getInfo();
			}
			else
			{
				String opname = requestParams.getFirstValue("_opname", false);

				if (opname != null)
					operation = (OperationInfo)cx.state.operations.get(opname);
			}

			if ((operation != null) && (operation.columnItems.size() > 0))
			{
				
				for (int i = 0; i < operation.columnItems.size(); i++)
				{
					ColumnDef column = (ColumnDef)operation.columnItems.get(i);

					String colName = column.name;
					String alias = column.alias;
					// A column with no alias uses its name as the alias.
					if (StringUtils.isBlank(alias))
						alias = colName;

					// Columns are appended to the lists cleared at the start of each call.
					String type = column.type;
					columnNames.add(colName.toLowerCase());
					columnMap.put(colName.toLowerCase(), new ColumnInfo(alias, type));
				}
			}
		}
	}

	protected Vector getColumnNames()
	{
		return columnNames;
	}

	protected String getColumnAlias(String colName)
	{
		if (!(ItemUtils.isEmpty(colName)) && (columnMap.containsKey(colName)))
		{
			return ((ColumnInfo)columnMap.get(colName)).alias;
		}
		return "";
	}

	protected String getColumnType(String colName)
	{
		if (!(ItemUtils.isEmpty(colName)) && (columnMap.containsKey(colName)))
		{
			return ((ColumnInfo)columnMap.get(colName)).type;
		}
		return "";
	}

	/**
	 * Only Date, datetime and Boolean types are converted; any other value is returned unchanged.
	 */
	public static String formatValue(String value, String type)
		throws ODataException
	{
		return formatValueWithPattern(value, type, "yyyy-MM-dd'T'HH:mm:ss.ffffzzz");
	}

	public static String formatValueWithPattern(String value, String type, String format)
		throws ODataException
	{
		String res = value;

		if ((StringUtils.equalsIgnoreCase(type, "Date")) || (StringUtils.equalsIgnoreCase(type, "datetime")))
		{
			DateTimeValue dtValue = DateTimeValue.parse(value);

			res = dtValue.format(format);
		}
		else if (StringUtils.equalsIgnoreCase(type, "Boolean"))
		{
			// Values that cannot be read as a boolean become "false".
			res = StringUtils.toBoolean(value, false) ? "true" : "false";
		}
		return res;
	}

	public static boolean hasWildcardColumn(OperationInfo info)
	{
		if (info == null)
			return false;

		for (int i = 0; i < info.selectItems.size(); i++)
		{
			if (((ColumnDef)info.selectItems.get(i)).name.equals("*"))
			{
				return true;
			}
		}
		return false;
	}

	public class ColumnInfo
	{
		public String alias;

		public String type;

		public ColumnInfo(String alias, String type)
		{
			this.alias = alias;
			this.type = type;
		}
	}
}
