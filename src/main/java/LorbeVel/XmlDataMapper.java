package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Loads an XML resource and builds column metadata by streaming rows, sampling values and
 * recording detected types.
 */
public class XmlDataMapper extends ContentLoader implements AuthUrlAware, ParameterValidator
{
	public static String RESOURCE_URI_COLUMN = "_ResourceURI";

	char pathDelimiter;

	boolean rowScanDetection;

	int rowScanDepth;

	ArrayList<String> excludedPaths = new ArrayList<String>();
	
	int dataModel;
	
	String xmlFormat;
	
	/** Table name to use for incoming data */
    String parentTableName;

	/** Key column name */
    String keyColumnName;

	boolean supportNativeDataType;
	TypeTracker metadataWriter = new TypeTracker();

	String [] columnNames;

	Integer [] columnIndexes;

	Hashtable<String, Integer> columnIndexMap = new Hashtable<String, Integer>();

	int rowCount;

	@Override
	public String getAuthUrl()
    {
	    return "";
    }

	@Override
	public void configure(ConfigSession session) throws ConnectorException
    {
		// An empty TypeDetectionScheme means "rowscan"; any other value turns off type detection
		// and forces every column to string.
		rowScanDetection = CoreUtil.equalsIgnoreCase(CoreUtil.ifEmpty(session.getProperty("TypeDetectionScheme"), "rowscan"), "rowscan");
		supportNativeDataType = CoreUtil.toBoolean(session.getProperty("SupportNativeDataType"), false);

		// DataModel is upper-cased before matching, so any casing is accepted; an unknown value
		// fails before any handler is built.
		String mode = CoreUtil.ifEmpty(session.getProperty("DataModel"), "DOCUMENT");
		mode = mode.toUpperCase();
		
		if (mode.equals("DOCUMENT"))
		{
			dataModel = 0;
		}
		else if (mode.equals("FLATTENEDDOCUMENTS"))
		{
			dataModel = 1;
		}
		else if (mode.equals("RELATIONAL"))
		{
			dataModel = 2;
		}
		else
		{
			throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.METADATA, 327683, "Invalid DataModel specified: " + mode));
		}
		
		xmlFormat = CoreUtil.ifEmpty(session.getProperty("XMLFormat"), "XML");
		xmlFormat = xmlFormat.toUpperCase();
		if (!xmlFormat.equals("XML") && !xmlFormat.equals("XMLTABLE"))
		{
			throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.METADATA, 327683, "Invalid XMLFormat specified: " + xmlFormat));
		}
		
		Hashtable valueMap = new Hashtable();
		if (!CoreUtil.isEmpty(session.getProperty("resultcodexpath")))
		{
			valueMap.put(session.getProperty("resultcodexpath"), "resultcodexpath");
		}
		if (!CoreUtil.isEmpty(session.getProperty("resultsuccesscode")))
		{
			valueMap.put(session.getProperty("resultsuccesscode"), "resultsuccesscode");
		}
		if (!CoreUtil.isEmpty(session.getProperty("errormsgxpath")))
		{
			valueMap.put(session.getProperty("errormsgxpath"), "errormsgxpath");
		}

		// A RowScanDepth of zero or below means no row limit in onCommand.
		rowScanDepth = CoreUtil.toInt(session.getProperty("RowScanDepth"), 100);
		
		// Only the first character of pathdelimiter is used; empty falls back to ".".
		pathDelimiter = CoreUtil.ifEmpty(session.getProperty("pathdelimiter"), ".").charAt(0);

	    // Table / Column information
        parentTableName = session.getProperty("parenttablename");
        keyColumnName = CoreUtil.ifEmpty(session.getProperty("keycolumnname"), "_id");
        
		// XMLTABLE fills outputHandler and leaves contentHandler null, which later steps use to
		// tell the two formats apart.
		if (xmlFormat.equals("XMLTABLE"))
		{
			outputHandler = new XmlStreamTable(session);
			outputHandler.setListener(this);
			outputHandler.collectAttributes = false;
			outputHandler.setValueMap(valueMap);
			
			outputHandler.setRowElement(session.getProperty("rowspath"));
			outputHandler.setColumnNamePath(session.getProperty("columnnamepath"));
			outputHandler.setColumnValuePath(session.getProperty("columnvaluepath"));
			outputHandler.setItemPath(CoreUtil.ifEmpty(session.getProperty("qualifycolumns"), "none"));
			outputHandler.setSkipRows(CoreUtil.toInt(session.getProperty("dropprefixcount"), 0));
			outputHandler.setMaxRows(CoreUtil.toInt(session.getProperty("flattenrowlimit"), 0));
			outputHandler.configure();
		}
		else
		{
			contentHandler = new XmlDocumentMapper(session);
			contentHandler.setListener(this);
			contentHandler.setReadThrough(false);
			contentHandler.setPathDelimiter(pathDelimiter);
			contentHandler.setPushAttributes(CoreUtil.toBoolean(session.getProperty("pushattributes"), false));
	
			contentHandler.setQualifyColumns(CoreUtil.ifEmpty(session.getProperty("qualifycolumns"), "none"));
			contentHandler.setDropPrefixCount(CoreUtil.toInt(session.getProperty("dropprefixcount"), 0));
			contentHandler.setFlattenRowLimit(CoreUtil.toInt(session.getProperty("flattenrowlimit"), 0));

			contentHandler.setAcceptContentType(CoreUtil.ifEmpty(session.getProperty("AcceptContentType"), ""));
			
			((XmlDocumentMapper)contentHandler).setOutputMode(mode);
	
        	((XmlDocumentMapper)contentHandler).setIdEnabled(CoreUtil.toBoolean(session.getProperty("pushkeycolumn"), true));
	        ((XmlDocumentMapper)contentHandler).setIdColumnName(keyColumnName);
	        ((XmlDocumentMapper)contentHandler).setParentTables(CoreUtil.ifEmpty(session.getProperty("prefixcolumns"), "NONE"));
	        ((XmlDocumentMapper)contentHandler).setSeparator(CoreUtil.ifEmpty(session.getProperty("columnprefixdelimiter"), ":"));
	        ((XmlDocumentMapper)contentHandler).setRootPath(CoreUtil.ifEmpty(session.getProperty("parenttablepath"), ""));
	        ((XmlDocumentMapper)contentHandler).setMaxDepth(CoreUtil.toInt(session.getProperty("FlattenArrays"), 0));
        	((XmlDocumentMapper)contentHandler).setExpandElements(CoreUtil.toBoolean(session.getProperty("FlattenObjects"), true));
       		((XmlDocumentMapper)contentHandler).setTrackPaths(CoreUtil.toBoolean(session.getProperty("xpathoutputprefix"), false));
        	
	        ArrayList repeatingElements = new ArrayList();
	        for (int x = 0; x < session.getConfig().count("repeatelement"); x++)
	        {
	        	String text = JsonBase.normalizeXPath(session.getPropertyOr("repeatelement", x));
	        	repeatingElements.add(text);
	        }
	        // With no repeatelement entries, the document root is the only repeating element.
	        if (repeatingElements.size() == 0)
	        {
	        	// Default to the root.
	        	repeatingElements.add("/");
	        }
	
	        Hashtable excludes = new Hashtable();
	        for (int x = 0; x < session.getConfig().count("excludecolumnpaths"); x++)
	        {
	        	String text = JsonBase.normalizeXPath(session.getPropertyOr("excludecolumnpaths", x));
	
	        	String excludePath = text;
	        	
	        	// Exclude paths are made relative to the first repeating element that prefixes
	        	// them. For example, repeat "/a/b" with exclude "/a/b/c" gives "c", and repeat "/"
	        	// with exclude "/x" gives "x".
	        	for(Iterator it = repeatingElements.iterator(); it.hasNext();)
	        	{
	        		String obj = (String)it.next();
	        		if (text.startsWith(obj))
	        		{
	        			if (text.length() == obj.length())
	        			{
	        				// matches the parent exactly, so set the path to null.
	        				excludePath = null;
	        			}
	        			else
	        			{
	        				// Strip the parent path, plus the delimiter, off the exclude path.
	        				if (obj.length() == 1)
	        				{
	        					// The repeat path is the document node itself.
	        					excludePath = text.substring(1);
	        				}
	        				else
	        				{
	        					excludePath = text.substring(obj.length() + 1);
	        				}
	        			}

	        			// Use the first found
	        			break;
	        		}
	        	}
	        	
	        	// An exclude equal to its repeating element becomes null and is dropped. An
	        	// exclude under no repeating element stays whole.
	        	if (!CoreUtil.isEmpty(excludePath))
	        	{
	        		excludes.put(text, "");
	        		// excludedPaths is created with the field, so it holds a list before any
	        		// exclude path reaches this point.
	        		excludedPaths.add(PathEscaper.escape(excludePath, pathDelimiter));
	        	}
	        }
	
	        ((XmlDocumentMapper)contentHandler).setExcludedPaths(excludes);
	        contentHandler.setRepeatElements(repeatingElements);
		}

		// Loading drives onCommand once per row. Errors are kept in loadError instead of being
		// thrown, so they are rethrown here before metadata is written.
		load(session, session.getPropertyOr("uri", 0));
		
		if (loadError != null)
		{
			throw loadError; 
		}
		
        writeColumnMetadata(session);
    }

	// Collects column names and detected types from each streamed row.
	@Override
	public void onCommand(ConfigSession session) throws ConnectorException
	{
		// Rows are counted before the depth check. With the default depth of 100, row 101 stops
		// the stream without being sampled.
		rowCount++;
		
		if (rowScanDepth > 0 && rowCount > rowScanDepth)
		{
			stop();
			return;
		}
		
		Parameters data = session.getSettings();

		// The column list is rebuilt only when a row carries more columns than have been seen so
		// far. Rows with the same or fewer columns reuse the cached names and indexes.
		if (columnNames == null || columnNames.length < data.getMap().size())
		{
			if (excludedPaths != null && excludedPaths.size() > 0)
			{
				ArrayList temp = new ArrayList();
				for(Enumeration e = CoreUtil.keys(data.getMap());e.hasMoreElements();)
				{
					String colName = (String) e.nextElement();
					
					for(Iterator it = excludedPaths.iterator();it.hasNext();)
					{
						String colPath = (String)it.next();
						
						// A column is excluded when it matches the path or sits under it with a
						// "." separator. For example, path "a" excludes "a" and "a.b" but not
						// "ab".
						if (colName.equals(colPath) || colName.startsWith(colPath + "."))
			        	{
							colName = null;
							break;
			        	}
					}

					if (colName != null)
					{
						temp.add(colName);
					}
				}

				columnNames = new String[temp.size()];
				columnIndexes = new Integer[temp.size()];
				for(int x = 0; x < temp.size(); x++)
				{
					columnNames[x] = (String) temp.get(x);
					columnIndexes[x] = (Integer) data.getMap().get(temp.get(x));
				}
			}
			else
			{
				columnNames = new String[data.getMap().size()];
				columnIndexes = new Integer[data.getMap().size()];
				for(Enumeration e = CoreUtil.keys(data.getMap());e.hasMoreElements();)
				{
					String colName = (String) e.nextElement();
	
					int index = ((Integer) data.getMap().get(colName)).intValue();
					// Here each name sits at its own map index, so the map's indexes must run
					// densely from 0.
					columnNames[index] = colName;
					columnIndexes[index] = index;
				}
			}
		}

		for (int x = 0; x < columnNames.length; x++)
		{
			// columnIndexMap is created with the field, so it is non-null before any
			// column repeats.
			if (data.getCountAt(columnIndexes[x]) > 1)
			{
				// Repeating element: treat the column as a string.
				if (!columnIndexMap.containsKey(columnNames[x]))
				{
					columnIndexMap.put(columnNames[x], x);
				}

				metadataWriter.setType(columnNames[x], "string");
			}
			
			// Only the first value of each column is sampled for type detection.
			String val = data.getValueAt(columnIndexes[x], 0);
			metadataWriter.addSample(columnNames[x], val);

			if (!rowScanDetection)
			{
				// Force everything to string
				metadataWriter.setType(columnNames[x], "string");
			}
		}
	}

    /**
     * Writes the column information detected from the streamed rows.
     * 
     * @param session
     * @throws ConnectorException
     */
	private void writeColumnMetadata(ConfigSession session) throws ConnectorException
	{
		// A null columnNames means no row was scanned, so no column metadata is written.
		if (columnNames == null)
		{
			return;
		}

		Hashtable pathToNameMap = null;
		if (contentHandler != null)
		{
			pathToNameMap = contentHandler.getXPathMap();
		}
		
		if (CoreUtil.toBoolean(session.getProperty("sorttablecolumns"), true))
		{
			columnNames = CoreUtil.sort(columnNames, CoreUtil.toBoolean(session.getProperty("sorttablecolumnsordinal"), false));
		}
		
		// The row buffers are cleared so each column can be saved as its own schema record.
		session.getSettings().getMap().clear();
		session.getSettings().getVector().clear();

		HashSet uniqueColumnNames = new HashSet();

		for (int x = 0; x < columnNames.length; x++)
		{
			session.getSettings().setReadOnly(true);

			// Use "*" as the table prefix.
        	session.getSettings().remove("*");
		
           	String colNameOrig;
           	boolean isKeyOrFkColumn = false;
        	if (contentHandler != null)
        	{
               	colNameOrig = (String) (contentHandler.getColumnPaths().get(columnNames[x]));
               	// colNameOrig is null for columns missing from getColumnPaths.
               	if (contentHandler.getAggregatePaths().containsKey(colNameOrig))
				{
					session.setProperty("other:valueFormat", "aggregate");
		
					if (supportNativeDataType)
					{
						session.setProperty("SystemDataType", "XML");
					}
				}
	
				if (((XmlDocumentMapper)contentHandler).getColumnNames().contains(columnNames[x]))
				{
					// The key column.
					session.setProperty("IsKey", "true");
					isKeyOrFkColumn = true;
				}
				else
				{
					session.setProperty("IsKey", "false");
				}
	        	
		        if (((XmlDocumentMapper)contentHandler).getForeignKeyNames().contains(columnNames[x]))
		        {
		        	// The foreign key to the parent key column.
		        	if (!CoreUtil.isEmpty(parentTableName))
		        	{
		        		session.setProperty("References", formatReference(parentTableName, keyColumnName));
		        	}
		        	else
		        	{
		        		// Without a parent table name, the referenced table is the column name
		        		// with the key-column suffix removed. For example, "order_id" with key
		        		// "_id" refers to "[order].[_id]".
		        		session.setProperty("References", formatReference(columnNames[x].substring(0, columnNames[x].length() - keyColumnName.length()), keyColumnName));
		        	}
		        	isKeyOrFkColumn = true;
		        }
        	}
        	else
        	{
        		colNameOrig = columnNames[x];
        	}

			// Duplicate names get a unique variant, so sorting or case collisions do not produce
			// clashing column names.
			String colName = CoreUtil.uniqueName(uniqueColumnNames, columnNames[x], true);
			// Logical Metadata
			session.setProperty("@isschema", "true");
			session.setProperty("ColumnName", colName);
			session.setProperty("TableName", session.getProperty("TableName"));
			session.setProperty("Required", "false");
			session.setProperty("IsReadOnly", "true");
			session.setProperty("IsStandardColumn", "false");
			session.setProperty("Description", "This is a generated column, no description is available.");

			if (pathToNameMap != null && pathToNameMap.containsKey(colNameOrig))
		        session.setProperty("other:xPath", (String) pathToNameMap.get(colNameOrig));
			else       
		   		session.setProperty("other:xPath", colNameOrig);

			// detect the data type
			String colType = isKeyOrFkColumn ? "string" : metadataWriter.getType(columnNames[x]);
			String lengthTxt = "NumericPrecision";
			// Currency is reported as decimal, and decimals carry no length property.
			if (colType.equals("currency"))
			{
				colType = "decimal";
			}

			if (colType.equals("decimal"))
			{
				lengthTxt = null;
			}

			session.setProperty("DataTypeName", colType);

			if (colType.equals("string"))
			{
				// strings report their size
				lengthTxt = "ColumnSize";
			}
			else if (colType.equals("boolean") || colType.equals("date") || colType.equals("datetime"))
			{
				// no length
				lengthTxt = null;
			}

			if (lengthTxt != null)
			{
				// Strings report their detected size as ColumnSize. Other types that keep a length
				// report it as NumericPrecision.
				session.setProperty(lengthTxt, "" + metadataWriter.getSize(columnNames[x]));
			}
			// save this property
			session.save();
		}
		
		if (CoreUtil.toBoolean(session.getProperty("includeresourcecolumns"), false))
		{
			// Write the resource URI column
			session.getSettings().setReadOnly(true);
			
			// Use "*" as the table prefix.
			session.getSettings().remove("*");

			// Logical Metadata
			session.setProperty("@isschema", "true");
			session.setProperty("ColumnName", RESOURCE_URI_COLUMN);
			session.setProperty("TableName", session.getProperty("TableName"));
			session.setProperty("Required", "false");
			session.setProperty("IsReadOnly", "true");
			session.setProperty("Description", "The URI of the XML Resource.");
	
			// save this property
			session.save();
		}
		
	}

	private String formatReference(String tableName, String keyColumnName)
	{
		return "[" + tableName + "].[" + keyColumnName + "]";
	}

}
