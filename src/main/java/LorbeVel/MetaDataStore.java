package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata store for tables, procedures and functions. Its maps are synchronized. It's like a cache, if a value isn't
 * found it returns null.
 */
class MetaDataStore
{
	/** Represents how much of the procedures is filled */
	private FillState proceduresState;

	/**
	 * Fill state for functions.
	 */
	private FillState functionsState;
	private Schema connection;
	private Scope2 spec;
	private Map<String, Object> procedures;
	private Map<String, Object> functions;

	/** Table entries by table type */
	private Map<String, ValueContainer> tables;

	MetaDataStore(Schema connection, Scope2 spec)
	{
		this.connection = connection;
		this.spec = spec;
		this.proceduresState = FillState.Empty;
		this.functionsState = FillState.Empty;
		// Insertion order is kept, so listings come back in the order entries were added.
		this.procedures = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
		this.functions = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
		this.tables = Collections.synchronizedMap(new LinkedHashMap<String, ValueContainer>());

		// One container is created for each column name and column type, keyed in upper case;
		// later lookups upper case the type the same way.
		NameProvider names = this.spec.connectionOption;
		String[] columns = names.getColumnNames();
		for (int i = 0; i < columns.length; i++)
			tables.put(columns[i].toUpperCase(), new ValueContainer(columns[i], this.spec));

		String[] tableTypes = names.getColumnTypes();
		for (int i = 0; i < tableTypes.length; i++)
			tables.put(tableTypes[i].toUpperCase(), new ValueContainer(tableTypes[i], this.spec));
	}

	/**
	 * Returns all the entries of a map based on their fill state. If state is Full, an empty list is returned if there
	 * are no entries. In any other state null is returned if there are no entries or no identifier is given.
	 */
	private static List<Object> filterEntries(FillState state, String identifier, Map map)
	{
		List<Object> result = new ArrayList<Object>();

		// Iterating a synchronized map needs the map lock held, as required for
		// Collections.synchronizedMap.
		if (identifier == null)
		{
			synchronized (map)
			{
				Iterator iter = map.entrySet().iterator();
				while (iter.hasNext())
					result.add(((Map.Entry) iter.next()).getValue());
			}
		}
		else
		{
			// Single lookups use the normalized name, matching how putEntry stores procedures and
			// functions.
			String key = MetadataCache.normalizeName(identifier);
			if (map.containsKey(key))
			{
				Object entry = map.get(key);
				result.add(entry);
			}
		}

		// A full listing is trusted only when the map is Full; otherwise null means unknown, not
		// empty.
		if (identifier == null && state != FillState.Full)
			return null;
		if (result.size() == 0 && state != FillState.Full)
			return null;

		return result;
	}

	public Schema getConnection()
	{
		return connection;
	}

	/**
	 * Removes a metadata record or all metadata records of a certain entry type
	 */
	public void invalidate(MetadataType type, String identifier)
	{
		if (type == MetadataType.Tables)
		{
			if (tables.containsKey("TABLE"))
				tables.get("TABLE").removeValues(identifier);
		}
		else if (type == MetadataType.Views)
		{
			if (tables.containsKey("VIEW"))
				tables.get("VIEW").removeValues(identifier);
		}
		else if (type == MetadataType.Procedures)
		{
			if (identifier != null)
			{
				identifier = MetadataCache.normalizeName(identifier);
				// Removal happens on a copy that then replaces the field, so a reader holding the
				// old map is not affected.
				Map temp = MetadataCache.synchronizedCopy(procedures);
				temp.remove(identifier);
				procedures = temp;
				// Removing one procedure makes the procedure list Partial.
				proceduresState = FillState.Partial;
			}
			else
			{
				// Clearing all assigns a new synchronized LinkedHashMap, like the others.
				procedures = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
				proceduresState = FillState.Empty;
			}
		}
		else if (type == MetadataType.Functions)
		{
			if (identifier != null)
			{
				identifier = MetadataCache.normalizeName(identifier);
				Map temp = MetadataCache.synchronizedCopy(functions);
				temp.remove(identifier);
				functions = temp;
				functionsState = FillState.Partial;
			}
			else
			{
				functions = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
				functionsState = FillState.Empty;
			}
		}
	}

	/**
	 * Sets the fill state of a certain metadata entry type. For tables, if values is null or its first string is null,
	 * all table types are affected. A state that is already Full is not changed.
	 */
	public void setState(MetadataType type, FillState state, String[] values)
	{
		if (type == MetadataType.Tables)
		{
			// With null values or a null first entry every table type container is affected.
			List<ValueContainer> containers = getTableContainers(values);
			// Full is never downgraded here; only invalidate lowers it.
			for (ValueContainer cont : containers)
				if (cont.state != FillState.Full)
					cont.state = state;
		}
		else if (type == MetadataType.Procedures)
		{
			if (proceduresState != FillState.Full)
				proceduresState = state;
		}
		else if (type == MetadataType.Functions)
		{
			if (functionsState != FillState.Full)
				functionsState = state;
		}
	}

	/**
	 * Procedure and function names are stored under their normalized names
	 */
	public void putEntry(MetadataType type, String identifier, Object value)
	{
		if (type == MetadataType.Tables)
		{
			Object container = null;

			// A value of type Tables must be EntityMetadata; a null table type is filed as TABLE.
			String tableType = ((EntityMetadata) value).getTableType();

			if (tableType == null)
				tableType = "TABLE";

			tableType = tableType.toUpperCase();

			// Unknown table types are rejected instead of creating a new container.
			if (tables.containsKey(tableType))
				tables.get(tableType).setValue(identifier, value);
			else
				throw new IllegalArgumentException("The table type '" + tableType + "' is not supported!");
		}
		else if (type == MetadataType.Procedures)
		{
			identifier = MetadataCache.normalizeName(identifier);
			if (procedures.containsKey(identifier))
			{
				// Remove before put moves the entry to the end of the insertion order.
				procedures.remove(identifier);
				procedures.put(identifier, value);
			}
			else
				procedures.put(identifier, value);
		}
		else if (type == MetadataType.Functions)
		{
			identifier = MetadataCache.normalizeName(identifier);
			if (functions.containsKey(identifier))
			{
				functions.remove(identifier);
				functions.put(identifier, value);
			}
			else
				functions.put(identifier, value);
		}
	}

	/**
	 * Returns the entries of a certain type, or null if they are not known.
	 */
	public List<Object> getEntries(MetadataType type, String identifier, String[] inputValues)
	{
		if (type == MetadataType.Procedures)
			return getProcedures(identifier);
		else if (type == MetadataType.Functions)
			return getFunctions(identifier);
		else if (type == MetadataType.Tables)
			return getTableEntries(identifier, inputValues);
		else
			return null;
	}

	private List<ValueContainer> getTableContainers(String[] inputValues)
	{
		List<ValueContainer> containers = new ArrayList<ValueContainer>();
		if (inputValues == null || inputValues[0] == null)
		{
			synchronized (tables)
			{
				Iterator iter = tables.entrySet().iterator();
				while (iter.hasNext())
				{
					ValueContainer cont = (ValueContainer) ((Map.Entry) iter.next()).getValue();
					containers.add(cont);
				}
			}
		}
		else
		{
			for (int i = 0; i < inputValues.length; i++)
			{
				// Unknown types are skipped without error.
				String inputValue = inputValues[i].toUpperCase();
				if (tables.containsKey(inputValue))
					containers.add(tables.get(inputValue));
			}
		}

		return containers;
	}

	private List<Object> getProcedures(String identifier)
	{
		return filterEntries(proceduresState, identifier, this.procedures);
	}

	private List<Object> getFunctions(String identifier)
	{
		return filterEntries(functionsState, identifier, this.functions);
	}

	private List<Object> getTableEntries(String identifier, String[] inputvalues)
	{
		List<Object> entries = new ArrayList<Object>();
		List<String> searchedTypes = new ArrayList<String>();
		// A null type list searches every container the store knows.
		if (inputvalues == null)
		{
			synchronized (tables)
			{
				Iterator iter = tables.entrySet().iterator();
				while (iter.hasNext())
					searchedTypes.add((String) ((Map.Entry) iter.next()).getKey());
			}
		}
		else
		{
			for (int i = 0; i < inputvalues.length; i++)
				searchedTypes.add(inputvalues[i].toUpperCase());
		}

		for (int i = 0; i < searchedTypes.size(); i++)
		{
			String type = searchedTypes.get(i);
			if (tables.containsKey(type))
			{
				// If any searched type reports unknown (null), the whole result is null so callers
				// do not get a partial answer.
				List values = tables.get(type).getValues(identifier);
				if (values == null)
					return null;
				else
					entries.addAll(values);
			}
		}

		return entries;
	}

	public MetaDataStore copy()
	{
		// The constructor builds fresh containers, then the copied maps replace them; tables
		// entries are shared unless synchronizedCopy deep copies them.
		MetaDataStore dupcopy = new MetaDataStore(this.connection, this.spec);
		dupcopy.tables = MetadataCache.synchronizedCopy(this.tables);
		dupcopy.proceduresState = this.proceduresState;
		dupcopy.procedures = MetadataCache.synchronizedCopy(this.procedures);
		dupcopy.functionsState = this.functionsState;
		dupcopy.functions = MetadataCache.synchronizedCopy(this.functions);
		return dupcopy;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return this.copy();
	}
}
