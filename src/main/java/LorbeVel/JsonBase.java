package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class JsonBase implements CharSink, OutputSink
{
	public static String xmlFormat = "xml";
	public static String jsonFormat = "json";

	private static Integer xmlCode = 0;
	private static Integer jsonCode = 1;

	public static String pushEachEntry = "pusheachentry";
	public static String pushAsDelimited = "pushasdelimited";
	public static String pushWithIndex = "pushwithindex";

	private static int modeNone = 0;
	private static int modeDelimited = 1;
	private static int modeIndexed = 2;


	private String markup = null;
	private String charset = "utf-8";
	private int pushMode = modeNone;
	private Hashtable keyRenames;
	private Hashtable keyMappings;
	private Hashtable<String, Vector<String>> arrayValues = new Hashtable<String, Vector<String>>();
	private ArrayList<String> includePaths = new ArrayList<String>();
	private ArrayList<String> excludePaths = new ArrayList<String>();
	private ArrayList<String> wildcardPaths = new ArrayList<String>();
	private Hashtable textNames;
	private String delimiter = ",";
	private Hashtable stringNames;
	private int markupType = jsonCode;
	private boolean includeRoot = true;
	// whether malformed JSON is an error; takes effect at the next init
	private boolean strict = false;
	private boolean typedValues = false;
	private boolean useKeyMap = true;

	protected boolean fullPathNames = true;

	private char replacementChar = '_';
	private String namePrefix = null;
	private boolean stripArrayPrefix = false;
	private boolean addRepeatOrder = false;
	private boolean checkDuplicates = false;
	private boolean collectStringPaths = false;
	private boolean keepOrder = true;
	private boolean repeatElement = false;
	private String repeatElementName = "json:repeatElementName";
	private int stringStartDepth = -1;
	private int endDepth = -1;
	private boolean useTypedNames = true;
	private int batchSize = -1;
	private boolean stripBrackets = false;
	private boolean includeEmpty = true;
	private boolean skipDuplicateValues = false;
	private boolean skipStringProcessing = false;
	private boolean prettyPrint = false;
	private int depth = -1;

	private String currentText = "";

	protected String matchedPath;
	protected String groupPath;
	protected String matchedWildPath;
	protected boolean inMatch = false;
	protected boolean inGroup = false;

	Hashtable<String, StringBuilder> textValues = new Hashtable<String, StringBuilder>();
	Hashtable<String, StringBuilder> matchedTextValues = new Hashtable<String, StringBuilder>();
	Hashtable<String, StringBuilder> groupTextValues = new Hashtable<String, StringBuilder>();

	private boolean capturingString = false;
	private int captureDepth = 0;
	private XmlBuilder xmlWriter;
	private JsonBuilder jsonWriter;

	private String lastName = "~";
	private String lastEnd = "~";
	private int lastDepth = -1;
	private int lastArrayIndex = -1;
	private int indexOffset = 1;
	private Hashtable<String, Boolean> seenPaths = new Hashtable<String, Boolean>();
	private Hashtable keyAliases = null;
	private int itemIndex = -1;
	private String rowElementName = "";
	private int rowStartDepth = -1;
	private boolean hasMatchPaths = false;
	private boolean hasWildcards = false;
	private boolean hasKeyMap = false;
	private boolean hasValueMap = false;
	private boolean hasStringMap = false;
	private boolean hasTextMap = false;
	private boolean arrayValuesApplied = false;
	private HashMap collectedKeys = new HashMap();

	private ParseListener listener = null;
	private TextEscaper stringProcessor = new TextEscaper();

	protected ConfigSession context;
	JsonReaderWrapper parser;
	protected TokenHandler handler;
	protected Exception error;

	private StringBuilder pathBuffer = new StringBuilder(1024);
	private StringBuilder segmentBuffer = new StringBuilder(1024);

	static int[] primeSizes = {11, 23, 31, 43, 61, 83, 101, 127, 149, 163, 181, 211, 233, 251, 271, 293, 313, 347, 373, 401};

	ArrayList<Parameters> items = null;
	
	StringBuilder keyBuilder = new StringBuilder();
	Vector<Integer> nullIndexes = new Vector<Integer>();
	boolean hasNullIndexes = false;
	StringBuilder rowPathBuilder = new StringBuilder();

	
	protected StringBuilder fullPath = new StringBuilder(1024);
	protected StringBuilder shortPath = new StringBuilder(1024);
	protected StringBuilder wildPath = new StringBuilder(1024);

	protected int pathStarts[] = new int[64];
	protected int shortPathStarts[] = new int[64];
	protected int wildPathStarts[] = new int[64];

	private Hashtable textNamePathsMap = new Hashtable();
	
	protected HashMap keyIndexes = new HashMap();
	protected Vector rows = new Vector();
	protected Vector groups = new Vector();

	protected Vector currentRow = new Vector();
	protected Vector currentGroup = new Vector();

	protected StringBuilder valueBuffer = new StringBuilder();
	
	protected boolean valueEmpty = true;

	public JsonBase(ConfigSession context) throws ODataException
	{
		if (context == null)
		{
			throw ErrorFactory2.create(new DataSourceException(ErrorCategory.DATA_SOURCE, "The context must be specified for JsonBase to create items."));
		}
		this.context = context;
	}


	public void addPath(String path, String valuePath) throws ODataException
	{
		addMappedPath(path, null, valuePath, true);
	}
	
	public void addMappedPath(String root, Hashtable keyMap, String valuePath, boolean useKeyMap) throws ODataException
	{
		ArrayList<String> valuePaths = new ArrayList<String>();
		valuePaths.add(valuePath);
		addPaths(root, keyMap, valuePaths, useKeyMap);
	}
	
	public void addPaths(String root, Hashtable keyMap, ArrayList<String> valuePaths, boolean useKeyMap) throws ODataException
	{
		init(keyMap, valuePaths, useKeyMap);
		parse(root);
		endItem();
	}
	
	public void initWithPath(Hashtable keyMap, String rootPath, boolean useKeyMap) throws ODataException
	{
		ArrayList<String> valuePaths = new ArrayList<String>();
		if (rootPath.length() > 0)
		{
			valuePaths.add(rootPath);
		}
		init(keyMap, valuePaths, useKeyMap);
	}
	
	public void init(Hashtable keyMap, ArrayList<String> valuePaths, boolean useKeyMap) throws ODataException
	{
		parser = new JsonReaderWrapper(this);
		parser.setStrict(strict);
		parser.getStringProperty("CacheContent=False");
		parser.getStringProperty("TrackNameStackIndexes=True");
		parser.getStringProperty("FireEndElementBeforeStackUpdate=True");
		parser.getStringProperty("Charset=" + charset);

		this.useKeyMap = useKeyMap;
		if (useKeyMap)
		{
			keyAliases = new Hashtable();
		}
		keyRenames = convertKeyMap(keyMap, true, null, (typedValues && useTypedNames));
		if (valuePaths.size() == 0)
		{
			includePaths.add("/json");
		}
		else
		{
			for (String path : valuePaths)
			{
        String normalizedPath = normalizePath(path);
        if (!normalizedPath.endsWith("/*"))
        {
          this.includePaths.add(normalizedPath);
        }
        else
        {
          this.wildcardPaths.add(normalizedPath);
        }
			}
		}

		rows.clear();
		groups.clear();
		items = null;
		arrayValuesApplied = false;
		
		parser.getStringProperty("FireEventsOnBrackets=True");

		hasMatchPaths = excludePaths.size() > 0;
		hasWildcards = wildcardPaths.size() > 0;
		hasKeyMap = keyRenames != null && keyRenames.size() > 0;
		hasValueMap = keyMappings != null && keyMappings.size() > 0;
		hasStringMap = stringNames != null && stringNames.size() > 0;
		hasTextMap = textNames != null && textNames.size() > 0;

		if ((!hasStringMap || markupType == xmlCode) && !skipStringProcessing)
		{
			parser.getStringProperty("StringProcessingOptions=3");
		}
	}
	
	
	public void parse(String rootPath) throws ODataException
	{
		checkError();
		parser.setRoot(rootPath);
		
		if (markup != null && !markup.contains("json"))
		{
			throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid JSON markup. Expected json, but instead found [{0}].", markup);
		}
		
		try
		{
			parser.finish();
		}
		catch (Exception e)
		{
			if (StringUtils.getMessage(e).contains("Invalid JSON"))
			{
				throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 327685, "{0} Expected json, but could not parse the response.", StringUtils.getMessage(e));
			}
			else
			{
				throw ErrorFactory2.wrap(e);
			}
		}
	}
	
	
	public void parseChars(char[] chars, int offset, int count) throws ODataException
	{
		checkError();
		try
		{
			parser.appendChars(chars, offset, count);
		}
		catch (Exception e)
		{
			if (StringUtils.getMessage(e).contains("Invalid JSON"))
			{
				throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 327685, "{0} Expected json, but could not parse the response.", StringUtils.getMessage(e));
			}
			else
			{
				throw ErrorFactory2.wrap(e);
			}
		}
	}
	
	
	public void endItem() throws ODataException
	{
		checkError();
		if (currentRow.size() > 0)
		{
			Vector row = new Vector();
			row.addAll(currentRow);
			rows.add(row);
			currentRow.clear();
		}
		emitItems();
	}
	
	/** Adds the text to the document being read, as parseChars does. */
	public void write(String text) throws ODataException
	{
		char[] chars = text.toCharArray();
		parseChars(chars, 0, chars.length);
	}

	/** Ends the document given so far (write, parseChars): reads it and sends out the rows left. */
	public void complete() throws ODataException
	{
		checkError();
		try
		{
			parser.finish();
		}
		catch (Exception e)
		{
			if (StringUtils.getMessage(e).contains("Invalid JSON"))
			{
				throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 327685, "{0} Expected json, but could not parse the response.", StringUtils.getMessage(e));
			}
			else
			{
				throw ErrorFactory2.wrap(e);
			}
		}
		endItem();
	}

	public void setTypedValues(boolean state)
	{
		typedValues = state;
	}

	public boolean isTypedValues()
	{
		return typedValues;
	}

	public void setMarkup(String markupType)
	{
		markup = markupType;
	}

	public void setListener(ParseListener listener)
	{
		this.listener = listener;
	}

	public void setUseTypedNames(boolean typedNames)
	{
		useTypedNames = typedNames;
	}

	public void setFullPathNames(boolean fullPathNames)
	{
		this.fullPathNames = fullPathNames;
	}

	public void setNamePrefix(String namePrefix)
	{
		this.namePrefix = namePrefix;
	}

	public void setStripBrackets(boolean stripBrackets)
	{
		this.stripBrackets = stripBrackets;
	}

	public void setSkipStringProcessing(boolean skipStringProcessing)
	{
		this.skipStringProcessing = skipStringProcessing;
	}


	public void setPushMode(String mode)
	{
		mode = mode.toLowerCase();
		if (mode.equals(JsonBase.pushAsDelimited))
		{
			pushMode = modeDelimited;
		}
		else if (mode.equals(JsonBase.pushWithIndex))
		{
			pushMode = modeIndexed;
		}
		else
		{
			pushMode = modeNone;
		}
	}	
	
	public void setMaxDepth(int maxDepth)
	{
		endDepth = maxDepth;
	}
	
	
	public void addMatchPath(String path)
	{
		excludePaths.add(normalizePath(path));
	}


	public void addMatchPaths(ArrayList<String> paths)
	{
		for (String path : paths)
		{
			excludePaths.add(normalizePath(path));
		}
	}

	public void setKeyMap(Hashtable valueMap)
	{
		keyMappings = convertKeys(valueMap);
	}

	public String normalizePath(String path)
	{
		return convertPath(path, false);
	}
	
	/**
	 * Rewrites a user path into the internal form matched against shortPath/fullPath. Example:
	 * "a.b['c'][0]" becomes "/json/a/b/c". Dots and backslashes become slashes, and quoted bracket
	 * names become plain segments. Only numeric or "i" brackets keep their brackets. A "/json"
	 * prefix is added and a trailing slash is dropped. Empty input returns "", not "/json".
	 */
	public String convertPath(String path, boolean ignoreLastIndex)
	{
		if (path.length() <= 0)
		{
			return "";
		}

		// Only paths starting with '$' are rewritten by expandXPath; any failure there leaves the
		// path as given.
		try
		{
			path = expandXPath(path, true);
		}
		catch (Exception ignore) {}

		int depth = 0;
		for (int i = 0; i < path.length(); i++)
		{
			if (path.charAt(i) == '[')
			{
				depth = 1;
				segmentBuffer.setLength(0);
			}
			else if (path.charAt(i) == ']')
			{
				depth = 0;
				// A quoted segment such as ['name'] becomes a plain path element, with no
				// brackets.
				if (path.charAt(i - 1) == '\'')
				{
					pathBuffer.append(segmentBuffer.toString());
				}
				else if (StringUtils.isDigits(segmentBuffer.toString()) || segmentBuffer.toString().toLowerCase().equals("i"))
				{
					pathBuffer.append("[").append(segmentBuffer.toString()).append("]");
				}
				else
				{
					pathBuffer.append(segmentBuffer.toString());
				}
				segmentBuffer.setLength(0);
			}
			else if (depth != 0)
			{
				// Quotes right after '[' or right before ']' are dropped, so ['x'] yields x. This
				// looks at i-1 and i+1, so a quote as the first or last character of the path
				// would index out of range.
				if (!(path.charAt(i) == '\'' && (path.charAt(i - 1) == '[' || path.charAt(i + 1) == ']')))
				{
					segmentBuffer.append(path.charAt(i)); // part of current element
				}
			}
			else if (path.charAt(i) == '\\' || path.charAt(i) == '.')
			{
				pathBuffer.append("/"); // \ and . become path separators
			}
			else if (i > 0 && path.charAt(i) == '/' && path.charAt(i - 1) == '/')
			{
				// skip repeated slash
			}
			else
			{
				pathBuffer.append(path.charAt(i));
			}
		}

		path = pathBuffer.toString();
		if (!path.startsWith("/"))
		{
			path = "/" + path;
		}
		if (!path.toLowerCase().startsWith("/json") || (path.length() > 5 && "/[".indexOf(path.charAt(5)) < 0))
		{
			path = "/json" + path;
		}
		
		if (path.endsWith("/"))
		{
			path = path.substring(0, path.length() - 1);
		}

		// Removes "[0]" unless the index is needed to tell positions apart. It is kept when it
		// ends the path and ignoreLastIndex is set, when it sits next to another bracket (nested
		// arrays), or when indexOffset is 0 (single-record mode). Example: "/json/items[0]/id"
		// becomes "/json/items/id".
		int start = 0;
		int pos = path.indexOf("[0]");
		pathBuffer.setLength(0);
		// The scan starts with pos > 0 because a path beginning with "[0]" cannot occur here after
		// the "/json" prefix is added.
		while (pos > 0)
		{
			pathBuffer.append(path.substring(start, pos));
			if (ignoreLastIndex && (path.length() == pos + 3) || (pos + 4 < path.length() && (path.charAt(pos + 3) == '[' || path.charAt(pos + 4) == '[')) ||
				(pos >= 2 && (path.charAt(pos - 1) == ']' || path.charAt(pos - 2) == ']')) || indexOffset == 0)
			{
				pathBuffer.append("[0]");
			}
			start = pos + 3;
			pos = path.indexOf("[0]", start);
			if (pos < 0)
			{
				pathBuffer.append(path.substring(start));
			}
		}
		// An empty pathBuffer means no "[0]" was found, so the path is left unchanged.
		if (pathBuffer.length() > 0)
		{
			path = pathBuffer.toString();
		}

		// Adjacent brackets before the last segment get a separator, so "a[1][2]/b" becomes
		// "a[1]/[2]/b", matching how onStartElement builds nested array paths.
		pathBuffer.setLength(0);
		int lastSlash = path.lastIndexOf('/');
		pathBuffer.append(path.substring(0, lastSlash).replace("][", "]/["));
		pathBuffer.append(path.substring(lastSlash));
		String convertedPath = pathBuffer.toString();
		pathBuffer.setLength(0);
		// Both buffers are shared instance fields and must be left empty for the next call, so
		// this method is not reentrant.
		segmentBuffer.setLength(0);
		return convertedPath;
	}
	
	public Hashtable convertKeys(Hashtable keys)
	{
		return convertKeyMap(keys, false, null, typedValues && useTypedNames);
	}
	
	
	/**
	 * Builds a map from normalized path to target name. The initial capacity is the first listed
	 * prime above twice the key count; above 401 the doubled count itself is used. A null map
	 * gives an empty table, so callers can always query the result. When textPaths is given, paths
	 * that originally had "[0]" are remembered, so onEndElement can tell they were explicitly
	 * indexed.
	 */
	public Hashtable convertKeyMap(Hashtable keys, boolean ignoreLastIndex, Hashtable textPaths, boolean useTypedNames)
	{
		if (keys == null)
		{
			return new Hashtable(1);
		}
		int prime = keys.size() * 2;
		for (int i = 0; i < primeSizes.length; i++)
		{
			if (primeSizes[i] > prime)
			{
				prime = primeSizes[i];
				break;
			}
		}
		Hashtable map = new Hashtable(prime);
		Enumeration it = keys.keys();
		while (it.hasMoreElements())
		{
			String path = (String)it.nextElement();
			String name = (String)keys.get(path);
			String mappedPath = convertPath(path, ignoreLastIndex);
			map.put(mappedPath, (useTypedNames) ? StringUtils.simplifyName(name) : name);
			if (textPaths != null && path.indexOf("[0]") > 0)
			{
				textPaths.put(mappedPath, path);
			}			
		}
		return map;
	}

	
	
	public void setCharsetName(String name)
	{
		charset = name;
	}
	
	public void setHandler(TokenHandler handler)
	{
		this.handler = handler;
	}
	
	public void setStartDepth(int startDepth)
	{
		batchSize = startDepth;
	}	
	
	/** Whether aggregates captured as JSON text are indented. */
	public void setPrettyPrint(boolean prettyPrint)
	{
		this.prettyPrint = prettyPrint;
	}

	public void setStringStartDepth(int depth)
	{
		stringStartDepth = depth;
	}	
	
	public void setStringNames(Hashtable names)
	{
		stringNames = convertKeys(names);
	}
	
	public void setTextNames(Hashtable names)
	{
		textNames = convertKeyMap(names, false, textNamePathsMap, (typedValues && useTypedNames));
	}

	public void setMarkupType(String type)
	{
		type = type.toLowerCase();
		if (type.equals("json"))
		{
			markupType = jsonCode;
		}
		else if (type.equals("xml"))
		{
			markupType = xmlCode;
		}
	}
	
	
	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}

	/** The values at this path are read as items too. */
	public void setNodePath(String path)
	{
		includePaths.add(normalizePath(path));
	}

	public void setIncludeRoot(boolean value)
	{
		includeRoot = value;
	}	


	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	public void setRepeatElement(boolean set, String repeatElementName)
	{
		this.repeatElement = set;
		this.repeatElementName = repeatElementName;
	}

	public void setKeepOrder(boolean keepOrder)
	{
		this.keepOrder = keepOrder;
	}

	public void setIncludeEmpty(boolean includeEmpty)
	{
		this.includeEmpty = includeEmpty;
	}

	public void setAddRepeatOrder(boolean addRepeatOrder)
	{
		this.addRepeatOrder = addRepeatOrder;
	}

	public void setCheckDuplicates(boolean checkDuplicates)
	{
		this.checkDuplicates = checkDuplicates;
	}

	public void setReplacementChar(char replacementChar)
	{
		this.replacementChar = replacementChar;
	}

	public void setStripArrayPrefix(boolean stripArrayPrefix)
	{
		this.stripArrayPrefix = stripArrayPrefix;
	}

	public void setSingleRecord(boolean singleRecord)
	{
		if (singleRecord)
		{
			indexOffset = 0;
		}
		else
		{
			indexOffset = 1;
		}
	}

	private void checkError() throws ODataException
	{
		if (error != null)
		{
			if (error instanceof ODataException)
			{
				throw (ODataException)error;
			}
			else
			{
				throw ErrorFactory2.wrap(error, new DataSourceException(ErrorCategory.DATA_SOURCE, 327685, StringUtils.getMessage(error)));
			}
		}
	}

	
	private HashMap collectKeys() throws ODataException
	{
		Enumeration it = Collections.enumeration(keyIndexes.keySet());
		while (it.hasMoreElements())
		{
			String path = (String)it.nextElement();
			int index = ((Integer)keyIndexes.get(path));
			String name;
			if (hasKeyMap && keyRenames.containsKey(path))
			{
				name = (String)keyRenames.get(path);
			}
			else if (hasValueMap && keyMappings.containsKey(path))
			{
				name = (String)keyMappings.get(path);
			}
			else if (hasStringMap && stringNames.containsKey(path))
			{
				name = (String)stringNames.get(path);
			}
			else if (hasTextMap && textNames.containsKey(path))
			{
				name = (String)textNames.get(path);
			}
			else if (useKeyMap && keyAliases.containsKey(path))
			{
				name = (String)keyAliases.get(path);
			}
			else
			{
				name = path;
			}

			if (!isTypedValues())
			{
				name = StringUtils.removeArrayIndexes(name);
			}

			if (!StringUtils.isNullOrEmpty(namePrefix) && name.indexOf(':') < 0)
			{
				name = namePrefix + ":" + name;
			}

			if (useTypedNames && isTypedValues())
			{
				name = StringUtils.simplifyName(name);
			}
			
			synchronized (collectedKeys)
			{
				while (!name.startsWith("dupe:") && collectedKeys.containsKey(name) && index != ((Integer)collectedKeys.get(name)))
				{
					name = "dupe:" + name;
				}
				// A name claimed by another column gets a "dupe:" prefix, so both columns keep
				// separate keys.
				if (!collectedKeys.containsKey(name))
				{
					collectedKeys.put(name,  index);
				}
			}
		}
		return collectedKeys;
	}	

	
	/**
	 * Adds values collected outside any match to every row, once per emit cycle.
	 */
	private void applyArrayValues() throws ODataException
	{
		if (arrayValuesApplied)
		{
			return;
		}

		for (int index = 0; index < rows.size(); index++)
		{
			Enumeration it = arrayValues.keys();
			while (it.hasMoreElements())
			{
				String key = (String)it.nextElement();
				for (String value : arrayValues.get(key))
				{
					storeValue((Vector)rows.get(index), key, value);				
				}
			}
	
			if (hasTextMap)
			{
				it = textValues.keys();
				while (it.hasMoreElements())
				{
					String key = (String)it.nextElement();
					storeValue((Vector)rows.get(index), key, textValues.get(key).toString());				
				}
			}
		}
		arrayValuesApplied = true;
	}
	

	/**
	 * Sends rows to the session, to the handler one at a time, or to the handler in batches. Each
	 * configured batch size clears the rows afterward.
	 */
	private void emitItems() throws ODataException
	{
		boolean isBatched = (handler != null && batchSize > 0);
		applyArrayValues();
		HashMap map = collectKeys();
		if (isBatched)
		{
			items = new ArrayList<Parameters>();
		}
		for (int i = 0; i < rows.size(); i++)
		{
			Parameters params;
			if (isBatched)
			{
				params = context.getRootConfig();
			}
			else
			{
				params = context.getSettings();
			}

			if (isTypedValues())
			{
				params.setReadOnly(true);
				params.setVector((Vector)rows.get(i));
				params.setMap(map);
			}
			else
			{
				params.remove("*");
				Parameters row = context.getRootConfig();
				Enumeration it = Collections.enumeration(map.keySet());
				Vector rowValues = (Vector)rows.get(i);
				int valuesSize = rowValues.size();
				while (it.hasMoreElements())
				{
					String key = (String)it.nextElement();
					Integer index = (Integer)map.get(key);
					if (index >= valuesSize)
					{
						continue;
					}
					else if (rowValues.get(index) instanceof Vector)
					{
						row.setValues(key, (Vector)rowValues.get(index));
					}
					else
					{
						row.setValue(key, (String)rowValues.get(index));
					}
				}
				params.copyFrom(row);
			}
			if (handler == null)
			{
				context.save();
			}
			else
			{
				if (!isBatched)
				{
					handler.onCommand(context);
				}
				else
				{
					items.add(params);
				}
			}
		}
		if (isBatched)
		{
			handler.onMessages(items);
		}
		if (batchSize > 0)
		{
			rows.clear();
			arrayValuesApplied = false;
		}
	}	
	
	public ArrayList<Parameters> getItems() throws ODataException
	{
		if (items != null && items.size() > 0)
		{
			return items;
		}
		checkError();
		if (currentRow.size() > 0)
		{
			Vector row = new Vector();
			row.addAll(currentRow);
			rows.add(row);
			currentRow.clear();
		}
		applyArrayValues();
		HashMap map = collectKeys();
		items = new ArrayList<Parameters>();
		for (int i = 0; i < rows.size(); i++)
		{
			Parameters params = context.getRootConfig();
			if (isTypedValues())
			{
				params.setReadOnly(true);
				params.setVector((Vector)rows.get(i));
				params.setMap(map);
			}
			else
			{ 
				Enumeration it = Collections.enumeration(map.keySet());
				Vector rowValues = (Vector)rows.get(i);
				int valuesSize = rowValues.size();
				while (it.hasMoreElements())
				{
					String key = (String)it.nextElement();
					Integer index = (Integer)map.get(key);
					if (index >= valuesSize)
					{
						continue;
					}
					else if (rowValues.get(index) instanceof Vector)
					{
						params.setValues(key, (Vector)rowValues.get(index));
					}
					else
					{
						params.setValue(key, (String)rowValues.get(index));
					}
				}
			}
			
			items.add(params);
		}

		return items;
	}
	
	public int getItemCount()
	{
		return rows.size();
	}


	/**
	 * Converts the path relative to the match into a column name. '/' and '[' become
	 * replacementChar, and ']' is dropped unless stripBrackets is set. Example: "a/b[2]" gives
	 * "a_b_2".
	 */
	private String currentPath()
	{
		String path = "/";
		if (inGroup)
		{
			if (groupPath.length() <= shortPath.length())
			{
				path = shortPath.substring(matchedPath.length() + 1);
			}
		}
		else if (inMatch)
		{
			String particle = (fullPathNames) ? fullPath.toString() : shortPath.toString();
			int start = matchedPath.lastIndexOf('/');
			int dot = particle.lastIndexOf('/');
			if (dot > start && dot != particle.length() - 1)
			{
				path = particle.substring(start + 1);
				path = path.substring(path.indexOf('/') + 1);
				if (stripArrayPrefix)
				{
					while (path.indexOf('[') == 0)
					{
						path = path.substring(path.indexOf(']') + 1);
						if (path.indexOf('/') == 0)
						{
							path = path.substring(1);
						}
					}
				}
			}
		}

		char[] pathData = new char[path.length()];
		int pathLength = 0;
		for (int i = 0; i < path.length(); i++)
		{
			char ch = path.charAt(i);
			if (ch == '/' || ch == '\\')
			{
				if (pathLength == 0 || pathData[pathLength - 1] != '\\')
				{
					pathData[pathLength++] = (ch == '\\') ? '\\' : replacementChar;
				}
				else
				{
					pathData[pathLength - 1] = ch;
				}
			}
			else if (ch == '[' && !stripBrackets)
			{
				pathData[pathLength++] = replacementChar;
			}
			else if (ch != ']' || stripBrackets)
			{
				pathData[pathLength++] = ch;
			}
		}
		return new String(pathData, 0, pathLength);
	}



	@Override
	public void onCharacters(String text)
	{
		if (error != null)
		{
			return;
		}

		try
		{
			String processed = "";
			if (capturingString && markupType != xmlCode)
			{
				if (markupType == jsonCode)
				{
					processed = text;
				}
			}
			else if (parser.getCurrentType() == 5)
			{
				processed = null;
				valueEmpty = true;
			}
			else
			{
				if (hasStringMap && markupType != xmlCode && !skipStringProcessing)
				{
					processed = stringProcessor.escapeQuoted(text, true);
				}
				else
				{
					processed = text;
				}
				valueEmpty = false;
			}
			
			if (valueBuffer.length() > 0)
			{
				valueBuffer.append(delimiter);
			}
			if (processed != null)
			{
				valueBuffer.append(processed);
			}
		}
		catch (Exception e)
		{
			error = e;
		}
	}

	@Override
	public void onStartElement(String name)
	{
		if (error != null)
		{
			return;
		}

		try
		{
			// When batching, the pending rows are flushed before a new element is processed, so
			// rows never exceeds batchSize.
			if (inMatch && batchSize > 0 && rows.size() == batchSize)
			{
				emitItems();
			}
			
			String matchPath = "";
			// this.depth is the stack top; the stacks double before the next push would overflow
			// them.
			if (depth == (pathStarts.length - 1))
			{
				growStacks();
			}

			// The local depth is the parser depth, 0-based; this.depth is the path-stack depth.
			// The two are separate counters.
			int depth = parser.getDepth() - 1;
			if (isArrayAt(depth))
			{
				// Reads the element index held by the enclosing array.
				int index = parser.readInt(depth - 1);
				if (fullPathNames)
				{
					if (name.equals("["))
					{
						this.depth++;
						pathStarts[this.depth] = fullPath.length();
						shortPathStarts[this.depth] = shortPath.length();
						if (hasWildcards)
						{
							wildPathStarts[this.depth] = wildPath.length();
						}
						// For an array directly inside another array, the inner index gets its own
						// slash-separated segment ("/[2]"), so convertPath's "]/[" form matches.
						if (isNestedArrayAt(depth))
						{
							fullPath.append("/");
							shortPath.append("/");
							if (hasWildcards)
							{
								wildPath.append("/");
							}
						}
						fullPath.append("[").append(index).append("]");
						shortPath.append("[i]");
						if (hasWildcards)
						{
							wildPath.append("[i]");
						}
					}
					else if (isNestedArrayAt(depth))
					{
						this.depth++;
						pathStarts[this.depth] = fullPath.length();
						fullPath.append("/").append("[").append(index).append("]");
						shortPathStarts[this.depth] = shortPath.length();
						shortPath.append("/[i]");
						if (hasWildcards)
						{
							wildPathStarts[this.depth] = wildPath.length();
							wildPath.append("/[i]");
						}
					}
					else if (index >= indexOffset && !fullPath.toString().equals(matchedPath))
					{
						this.depth++;
						pathStarts[this.depth] = fullPath.length();
						if (!fullPath.toString().equals(groupPath))
						{
							fullPath.append("[").append(index).append("]");
						}
						shortPathStarts[this.depth] = shortPath.length();
						if (hasWildcards)
						{
							wildPathStarts[this.depth] = wildPath.length();
						}
					}
				}
	
				// Counts the item position inside the matched subtree; stringStartDepth compares
				// against it.
				if (inMatch && name.equals("["))
				{
					itemIndex++;
				}				
				if (endDepth >= 0)
				{
					if (inMatch && !matchedPath.equals(shortPath.toString()))
					{
						rowStartDepth = depth - 1;
						if (parser.readInt(rowStartDepth) < endDepth && name.equals("["))
						{
							rowStartDepth = depth;
						}
					}
				}
			}
			else if (!name.equals("{") && !name.equals("["))
			{
				if (hasWildcards)
				{
					matchPath = fullPathNames ? fullPath.toString() : shortPath.toString();
					matchPath += "/*";
				}
				this.depth++;
				shortPathStarts[this.depth] = shortPath.length();
				shortPath.append("/").append(name);
				if (fullPathNames)
				{
					pathStarts[this.depth] = fullPath.length();
					fullPath.append("/").append(name);
				}
				if (hasWildcards)
				{
					wildPathStarts[this.depth] = wildPath.length();
					wildPath.append("/").append(name);
				}
				if (hasTextMap)
				{
					currentText = fullPathNames ? fullPath.toString() : shortPath.toString();
				}
			}
			else
			{
				if (name.equals("["))
				{
					if (endDepth >= 0)
					{
						if (inMatch && (rowStartDepth < 0 || parser.readInt(rowStartDepth) < endDepth))
						{
							if (!matchedPath.equals(shortPath.toString()))
							{
								rowStartDepth = depth;
							}
						}
					}

					if (collectStringPaths)
					{
						String path = currentPath();
						if (!seenPaths.containsKey(path) && !(path.length() == 1 && path.charAt(0) == replacementChar))
						{
							if (inMatch)
							{
								seenPaths.put(path, true);
							}
							else
							{
								seenPaths.put(path, false);
							}
						}
					}

				}
				if (inMatch && shortPath.length() >= matchedPath.length())
				{
					itemIndex++;
				}
			}

			// Matching happens after the push, so the element that opens a match is already part
			// of shortPath. After an include match, fullPath is reset to shortPath, so keys inside
			// a row do not carry the row's array index.
			if (!inMatch)
			{
				if (hasWildcards && wildcardPaths.contains(matchPath))
				{
					matchedWildPath = matchPath;
					wildPath.setLength(0);
					// The wildcard stack copies the full-path starts, so popPath can unwind to the
					// matched prefix.
					wildPathStarts = new int[pathStarts.length];
					for (int i = 0; i <= this.depth; i++)
					{
						wildPathStarts[i] = pathStarts[i];
					}
					wildPath.append(matchPath);					
					matchedPath = shortPath.toString();
					inMatch = true;
					rowElementName = name;
					itemIndex = 0;
				}
				else if (includePaths.contains(shortPath.toString()) || (fullPathNames && includePaths.contains(fullPath.toString())))
				{
					inMatch = true;
					rowElementName = (name.equals("[")) ? arrayElementName() : name;
					itemIndex = 0;
					matchedPath = shortPath.toString();
					if (fullPathNames)
					{
						fullPath.setLength(0);
						fullPath.append(shortPath);
						pathStarts = new int[shortPathStarts.length];
						for (int i = 0; i <= this.depth; i++)
						{
							pathStarts[i] = shortPathStarts[i];
						}
					}
				}
			}

			if (hasMatchPaths && excludePaths.contains(shortPath.toString()))
			{
				inGroup = true;
				groupPath = shortPath.toString();
			}

			// Auto-registers paths at the configured item depth as string-capture paths. Turning
			// off string processing means the raw text reaches the capture writer.
			if (stringStartDepth >= 0 && itemIndex == (stringStartDepth + 1) && !capturingString)
			{
				if (stringNames == null)
				{
					stringNames = new Hashtable();
				}
				if (!stringNames.containsKey(shortPath.toString()))
				{
					hasStringMap = true;
					parser.getStringProperty("StringProcessingOptions=0");
					stringNames.put(shortPath.toString(), currentPath());
				}
			}
			if (hasStringMap && !capturingString && inMatch && (stringNames.containsKey(shortPath.toString()) || stringNames.containsKey(wildPath.toString())))
			{
				capturingString = true;
				// The capture starts one level up when triggered through stringStartDepth, so the
				// wrapping element is included in the captured output.
				captureDepth = depth;
				if (itemIndex == (stringStartDepth + 1))
				{
					captureDepth--;
				}
				if (markupType == xmlCode)
				{
					if (xmlWriter == null)
					{
						xmlWriter = new XmlBuilder();
					}
					else
					{
						xmlWriter.reset();
					}
					xmlWriter.setDeclaration(false);
					xmlWriter.setIncludeRoot(true);
				}
				else if (markupType == jsonCode)
				{
					if (jsonWriter == null)
					{
						jsonWriter = new JsonBuilder();
					}
					else
					{
						jsonWriter.reset();
					}
					jsonWriter.setTypedValues(true);
					jsonWriter.setIncludeRoot(includeRoot);
					jsonWriter.setPrettyPrint(prettyPrint);
				}
			}

			if (listener != null)
			{
				listener.startPath(fullPath);
			}
			// Text pending before a container opens belongs to the parent. A trailing "_index"
			// produced by an array index is cut from the name.
			if (valueBuffer.length() > 0 && (name.equals("{") || name.equals("[")))
			{
				String path = currentPath();
				if (fullPathNames && fullPath.charAt(fullPath.length() - 1) == ']')
				{
					path = path.substring(0, path.lastIndexOf(replacementChar));
				}
				addValue(path, valueBuffer.toString());
			}

			valueEmpty = true;
		}
		catch (Exception e)
		{
			error = e;
		}
	}

	// name of the element that holds the array at the end of the full path
	private String arrayElementName()
	{
		return fullPath.substring(fullPath.lastIndexOf("/") + 1, fullPath.lastIndexOf("["));
	}

	@Override
	public void onError(int type, String value)
	{
	}

	@Override
	public void onIgnorableWhitespace(String value)
	{
	}

	@Override
	public void onComment(String value)
	{
	}

	@Override
	public void onStartDocument()
	{
	}

	@Override
	public void onEndDocument()
	{
	}

	@Override
	public void onEndElement(String name)
	{
		if (error != null)
		{
			return;
		}

		if (listener != null)
		{
			listener.endPath(fullPath, valueBuffer.toString());
		}
		int depth = parser.getDepth() - 1;
		boolean discard = false;

		// Elements below a depth-limited row whose index reached endDepth are discarded, and their
		// text is cleared.
		if (rowStartDepth >= 0)
		{
			if (parser.readInt(rowStartDepth) >= endDepth)
			{
				discard = true;
				valueBuffer.setLength(0);
				valueEmpty = true;
			}
			if (name.equals("]") && depth == rowStartDepth)
			{
				rowStartDepth = -1;
			}
		}

		// Container ends and the document end are handled separately from named scalar ends and
		// always return early.
		if (name.equals("]") || name.equals("}") || name.equals("json"))
		{
			if (isArrayAt(depth))
			{
				try
				{
					if (addRepeatOrder && !discard)
					{
						if (name.equals("}") && lastName.equals("["))
						{
							String path = currentPath();
							addValue(path, null);
							if (keepOrder)
							{
								addValue("json:repeatElementOrder", path);
							}
						}
					}
				}
				catch (ODataException oe) {}

				if (fullPathNames && isNestedArrayAt(depth))
				{
					if (capturingString)
					{
						try
						{
							flushRow(null, false);
						}
						catch (Exception e)
						{
							error = e;
						}
					}
					popPath();
				}
				else
				{
					if (name.equals("]"))
					{
						// In delimited push mode, the joined array text is stored once, when the
						// array closes.
						if (pushMode == modeDelimited && StringUtils.isNullOrEmpty(lastEnd))
						{
							try
							{
								addValue(currentPath(), valueBuffer.toString());
							}
							catch (Exception e) 
							{
								error = e;
							}
						}

						if (capturingString && fullPathNames)
						{
							try 
							{
								flushRow(null, false);
							}
							catch (Exception e) 
							{
								error = e;
							}
						}
					}

					if (!capturingString)
					{
						try
						{
							if (closeSection(name))
							{
								valueEmpty = true;
							}
						}
						catch (Exception e)
						{
							error = e;
						}
					}
					if (fullPathNames)
					{
						// Pops only what onStartElement pushed for this array element. It mirrors
						// the index >= indexOffset condition used at push time.
						if (name.equals("]") || ((parser.readInt(depth - 1) >= indexOffset) && !fullPath.toString().equals(matchedPath)))
						{
							popPath();
						}
					}
				}
			}
			else if (depth == 0)
			{
				try
				{
					if (capturingString)
					{
						try
						{
							flushRow(null, false);
						}
						catch (Exception e)
						{
							error = e;
						}
					}
					if (closeSection(name))
					{
						valueEmpty = true;
					}
					if (batchSize > 0)
					{
						emitItems();
					}
					popPath();
				}
				catch (Exception e)
				{
					error = e;
				}
			}
			if (inMatch)
			{
				if (shortPath.length() >= matchedPath.length())
				{
					if (!name.equals("}") || !isArrayAt(depth))
					{
						itemIndex--;
					}
				}
			}
			else
			{
				itemIndex = -1;
			}

			lastName = (depth > 0) ? parser.readString(depth - 1) : "";
			lastDepth = depth - 1;
			lastEnd = name;

			if (name.equals("]"))
			{
				lastArrayIndex = parser.readInt(depth);
			}
			else
			{
				lastArrayIndex = -1;
			}
			return;
		}

		// An empty name means an array item; its real token comes from the parser stack.
		String path = (StringUtils.isNullOrEmpty(name)) ? parser.readString(depth) : name;
		boolean markedArray = StringUtils.isNullOrEmpty(name) && path.equals("[");
		String simplePath = shortPath.toString();
		String fullPath_ = (fullPathNames) ? fullPath.toString() : simplePath;
		String order = "";

		if (discard)
		{
			if (!markedArray)
			{
				popPath();
				lastName = path;
				lastDepth = depth;
			}
			else
			{
				lastName = (depth > 0) ? parser.readString(depth - 1) : "";
				lastDepth = depth - 1;
			}
			lastEnd = name;
			return;
		}

		try
		{
			// Name resolution priority: key renames on the full path, then value mappings, then
			// text names, then indexed renames, then group and wildcard renames, then generated
			// names. Outside a match, addToGroup collects values into arrayValues instead of a
			// row.
			String useName = null;
			if (hasKeyMap && keyRenames.containsKey(fullPath_))
			{
				if (pushMode != modeDelimited || !StringUtils.isNullOrEmpty(name))
				{
					useName = addToGroup(keyRenames, fullPath_, markedArray);
					if (keepOrder)
					{
						order = (String)keyRenames.get(fullPath_);
					}
				}
			}
			else if (hasValueMap && keyMappings.containsKey(simplePath))
			{
				if (lastDepth != depth || !lastName.equals(name))
				{
					useName = addToGroup(keyMappings, simplePath, markedArray);
					if (keepOrder)
					{
						order = (String)keyMappings.get(simplePath);
					}
				}
			}
			else if (hasTextMap && (textNames.containsKey(currentText) || (textNames.containsKey(simplePath) && !textNamePathsMap.containsKey(simplePath)) || (!StringUtils.isNullOrEmpty(matchedWildPath) && textNames.containsKey(wildPath.toString()))))
			{
				// Text-name values are appended with the delimiter per path, into separate buffers
				// for group, match and unmatched scope. They are flushed by closeSection or
				// applyArrayValues.
				if (lastDepth != depth || !lastName.equals(name) || (pushMode == modeDelimited && lastEnd.equals("]")))
				{
					String textPath = currentText;
					if (!StringUtils.isNullOrEmpty(matchedWildPath) && textNames.containsKey(wildPath.toString()))
					{
						textPath = (String)textNames.get(wildPath.toString());
					}
					else if (StringUtils.isNullOrEmpty((String)textNames.get(currentText)))
					{
						textPath = simplePath;
					}
					if (!markedArray || pushMode != modeDelimited)
					{
						if (inGroup)
						{
							if (groupTextValues.containsKey(textPath))
							{
								groupTextValues.get(textPath).append(delimiter).append(valueBuffer.toString());
							}
							else
							{
								groupTextValues.put(textPath, new StringBuilder(valueBuffer.toString()));
							}
						}
						else if (inMatch)
						{
							if (matchedTextValues.containsKey(textPath))
							{
								matchedTextValues.get(textPath).append(delimiter).append(valueBuffer.toString());
							}
							else
							{
								matchedTextValues.put(textPath, new StringBuilder(valueBuffer.toString()));
							}
						}
						else
						{
							if (textValues.containsKey(textPath))
							{
								textValues.get(textPath).append(delimiter).append(valueBuffer.toString());
							}
							else
							{
								textValues.put(textPath, new StringBuilder(valueBuffer.toString()));
							}
						}
					}
					useName = null;
				}
			}
			else if (markedArray && hasKeyMap && keyRenames.containsKey(fullPath_ + "[" + parser.readInt(depth) + "]"))
			{
				useName = addToGroup(keyRenames, fullPath_ + "[" + parser.readInt(depth) + "]", markedArray);
				if (keepOrder)
				{
					order = (String)keyRenames.get(fullPath_ + "[" + parser.readInt(depth) + "]");
				}
			}
			else if (markedArray && hasKeyMap && keyRenames.containsKey(simplePath + "[" + parser.readInt(depth) + "]"))
			{
				useName = addToGroup(keyRenames, simplePath + "[" + parser.readInt(depth) + "]", markedArray);
				if (keepOrder)
				{
					order = (String)keyRenames.get(simplePath + "[" + parser.readInt(depth) + "]");
				}
			}
			else if (inGroup && hasKeyMap && keyRenames.containsKey(simplePath))
			{
				useName = simplePath;
				if (keepOrder)
				{
					order = (String)keyRenames.get(simplePath);
				}
			}
			else if (inMatch && hasKeyMap && !StringUtils.isNullOrEmpty(matchedWildPath) && keyRenames.containsKey(wildPath.toString()))
			{
				useName = wildPath.toString();
				if (keepOrder)
				{
					order = (String)keyRenames.get(wildPath.toString());
				}
			}
			else if (useKeyMap)
			{
				if (inMatch && !capturingString && (!lastEnd.equals("}") || lastName.equals("[")))
				{
					if (includePaths.size() == 1)
					{
						useName = (fullPathNames && !stripArrayPrefix) ? fullPath_ : simplePath;
						if (!keyAliases.containsKey(useName) || (markedArray && pushMode == modeIndexed))
						{
							String colPath = currentPath();
							if (!path.equals("["))
							{
								int arrIndex = parser.readInt(depth - 1);
								if (arrIndex > 0)
								{
									keyBuilder.setLength(0);
									keyBuilder.append(replacementChar).append(arrIndex);
									colPath = colPath.substring(0, colPath.length() - keyBuilder.length());
								}
							}
							if (!isTypedValues())
							{
								colPath = StringUtils.removeArrayIndexes(colPath);
							}
							if (markedArray && pushMode == modeIndexed)
							{
								keyAliases.put(useName + replacementChar + parser.readInt(depth), colPath + replacementChar + parser.readInt(depth));
							}
							else
							{
								keyAliases.put(useName, colPath);
							}
						}
						if (keepOrder)
						{
							order = currentPath();
							if (!isTypedValues())
							{
								order = StringUtils.removeArrayIndexes(order);
							}
						}
					}
					else
					{
						useName = currentPath();
						if (!path.equals("["))
						{
							int arrIndex = parser.readInt(depth - 1);
							if (arrIndex > 0)
							{
								keyBuilder.setLength(0);
								keyBuilder.append(replacementChar).append(arrIndex);
								useName = useName.substring(0, useName.length() - keyBuilder.length());
							}
						}
						if (!isTypedValues())
						{
							useName = StringUtils.removeArrayIndexes(useName);
						}
						if (keepOrder)
						{
							order = useName;
						}
					}
				}
			}

			if (capturingString)
			{
				flushRow(name, markedArray);
			}
			else if (!StringUtils.isNullOrEmpty(useName))
			{
				if (pushMode == modeDelimited)
				{
					if (!StringUtils.isNullOrEmpty(name))
					{
						if (!valueEmpty || lastDepth != depth || !lastName.equals(name) || !lastEnd.equals("]"))
						{
							if (!inGroup || !valueEmpty || !simplePath.equals(groupPath) || !simplePath.endsWith(name))
							{
								addValue(useName, (valueEmpty) ? null : valueBuffer.toString());
								if (keepOrder)
								{
									addValue("json:repeatElementOrder", order);
								}
							}
						}
					}
				}
				else
				{
					if (markedArray && pushMode == modeIndexed)
					{
						useName = useName + replacementChar + parser.readInt(depth);
						if (keepOrder)
						{
							order = order + replacementChar + parser.readInt(depth);
						}
					}
					if (markedArray || lastDepth != depth || !lastName.equals(name) || path.equals(lastEnd))
					{
						String value = (valueEmpty) ? null : valueBuffer.toString();
						if (!inGroup || value != null || !simplePath.equals(groupPath) || !simplePath.endsWith(name))
						{
							addValue(useName, (valueEmpty) ? null : valueBuffer.toString());
							if (keepOrder)
							{
								addValue("json:repeatElementOrder", order);
							}
						}
					}
				}
			}
			if (path.equals(name))
			{
				closeSection(name);
			}
		}
		catch (Exception e)
		{
			error = e;
		}

		// In delimited mode, anonymous array items keep accumulating into valueBuffer, which is
		// joined on array close.
		if (!name.equals("") || capturingString || pushMode != modeDelimited)
		{
			valueBuffer.setLength(0);
			valueEmpty = true;
		}

		if (!markedArray)
		{
			popPath();
			lastName = path;
			lastDepth = depth;
		}
		else
		{
			lastName = (depth > 0) ? parser.readString(depth - 1) : "";
			lastDepth = depth - 1;
		}
		lastEnd = name;
	}


	/**
	 * Outside a match, values go into arrayValues under the mapped name and return null, so no row
	 * value is written. In delimited mode a new array replaces the earlier list. Inside a match
	 * the path itself is the column key.
	 */
	private String addToGroup(Hashtable names, String path, boolean markedArray)
	{
		if (!inMatch)
		{
			String name = (String)names.get(path);
			if (!arrayValues.containsKey(name))
			{
				arrayValues.put(name, new Vector<String>());
			}
			else if (markedArray && pushMode == modeDelimited)
			{
				arrayValues.get(name).clear();
			}
			arrayValues.get(name).add(valueBuffer.toString());
			return null;
		}
		return path;
	}

	
	private boolean isArrayAt(int depth)
	{
		if (depth < 1)
		{
			return false;
		}
		else if (parser.readString(depth - 1).equals("["))
		{
			return true;
		}
		return false;
	}

	private boolean isNestedArrayAt(int depth)
	{
		if (depth < 2)
		{
			return false;
		}
		else if (parser.readString(depth - 2).equals("["))
		{
			return true;
		}
		return false;
	}
	
	
	
	private void addValue(String name, String value) throws ODataException
	{
		if (inGroup)
		{
			storeValue(currentGroup, name, value);
		}
		else
		{
			storeValue(currentRow, name, value);
		}
	}

	/**
	 * Assigns each path a stable column index on first use, then puts the value there. A second
	 * value at the same column turns the cell into a Vector. A value after a recorded null keeps
	 * the null as the first element. With checkDuplicates, repeated object members in an array are
	 * padded to their array index.
	 */
	private void storeValue(Vector rowValues, String path, String value) throws ODataException
	{
		Object index = keyIndexes.get(path);
		int pathIndex;
		if (index == null)
		{
			pathIndex = keyIndexes.size();
			keyIndexes.put(path, pathIndex);
		}
		else
		{
			pathIndex = ((Integer)index).intValue();
		}

		if (pathIndex >= rowValues.size())
		{
			rowValues.setSize(pathIndex + 1);
		}

		Object rowValue = rowValues.get(pathIndex);

		if (checkDuplicates)
		{
			boolean duplicate = true;
			String leafPath = path;
			if (useKeyMap && path.charAt(0) == '/')
			{
				leafPath = currentPath();
			}
			if (inGroup)
			{
				if (shortPath.toString().equals(groupPath + "/" + leafPath.substring(leafPath.indexOf(replacementChar) + 1)))
				{
					duplicate = false;
				}
			}
			else
			{
				if (shortPath.toString().equals(matchedPath + "/" + leafPath))
				{
					duplicate = false;
				}
			}
			if (duplicate)
			{
				int depth = parser.getDepth() - 2;
				if (depth >= 0 && parser.readString(depth).equals("{"))
				{
					if (isArrayAt(depth))
					{
						int index2 = parser.readInt(depth - 1);
						if (rowValue == null)
						{
							if (index2 > 0)
							{
								Vector values = new Vector();
								values.setSize(index2);
								rowValues.setElementAt(values, pathIndex);
								rowValue = values;
							}
						}
						else if (rowValue instanceof Vector)
						{
							Vector values = (Vector)rowValue;
							if (index2 > values.size())
							{
								values.setSize(index2);
							}
						}
						else
						{
							Vector values = new Vector();
							values.add(((String)rowValue));
							if (index2 > values.size())
							{
								values.setSize(index2);
							}
							rowValues.setElementAt(values, pathIndex);
							rowValue = values;
						}
					}
				}
			}
		}

		// nullIndexes records null cells, so a later value keeps the null position instead of
		// overwriting it.
		if (rowValue == null)
		{
			int nullAt = (hasNullIndexes) ? nullIndexes.indexOf(pathIndex) : -1;
			if (nullAt >= 0)
			{
				Vector values = new Vector();
				values.add(null);
				values.add(value);
				rowValues.setElementAt(values, pathIndex);
				nullIndexes.remove(nullAt);
				if (nullIndexes.size() == 0)
				{
					hasNullIndexes = false;
				}
			}
			else
			{
				rowValues.setElementAt(value, pathIndex);
				if (value == null)
				{
					nullIndexes.add(pathIndex);
					hasNullIndexes = true;
				}
			}
		}
		else if (rowValue instanceof Vector)
		{
			Vector values = ((Vector)rowValue);
			values.add(value);
		}
		else if (skipDuplicateValues)
		{
			return;
		}
		else
		{
			Vector values = new Vector();
			values.add(((String)rowValue));
			values.add(value);
			rowValues.setElementAt(values, pathIndex);
		}
		valueBuffer.setLength(0);
		valueEmpty = true;
	}


	/**
	 * Closing the matched root emits a row, merging it into every collected group row if there are
	 * any. Closing the group path finishes the current group. It returns true when something was
	 * closed.
	 */
	private boolean closeSection(String name) throws ODataException
	{
		if (!inMatch)
		{
			return false;
		}

		String path = shortPath.toString();
		if (path.equals(matchedPath))
		{
			if (hasTextMap)
			{
				Enumeration it = matchedTextValues.keys();
				while (it.hasMoreElements())
				{
					String key = (String)it.nextElement();
	
					addValue(key, matchedTextValues.get(key).toString());
				}
				matchedTextValues.clear();
			}

			if (path.endsWith(name))
			{
				if (!StringUtils.isNullOrEmpty(name))
				{
					inMatch = false;
				}
			}
			
			if (groups.size() > 0)
			{
				// The row is padded to the full column count, so the indexes from keyIndexes are
				// valid in it.
				currentRow.setSize(keyIndexes.size());
				if (repeatElement)
				{
					addValue(repeatElementName, rowElementName);
				}

				for (int i = 0; i < groups.size(); i++)
				{
					Vector merged = new Vector();
					Vector group = (Vector)groups.get(i);
					merged.addAll(currentRow);

					int size = group.size();
					if (size > currentRow.size())
					{
						merged.setSize(size);
					}

					for (int h = 0; h < size; h++)
					{
						// When merging, empty cells take the group value; filled cells become
						// Vectors holding both values.
						if (merged.get(h) == null)
						{
							merged.setElementAt(group.get(h), h);
						}
						else if (group.get(h) != null)
						{
							Object rowValue = merged.get(h);
							if (rowValue instanceof Vector)
							{
								if (group.get(h) instanceof Vector)
								{
									((Vector)rowValue).addAll((Vector)group.get(h));
								}
								else
								{
									((Vector)rowValue).add((String)group.get(h));
								}
							}
							else
							{
								Vector tmp = new Vector();
								tmp.add(((String)rowValue));
								if (group.get(h) instanceof Vector)
								{
									tmp.addAll((Vector)group.get(h));
								}
								else
								{
									tmp.add((String)group.get(h));
								}
								merged.setElementAt(tmp, h);
							}
						}
					}
					rows.add(merged);
				}
				groups = new Vector();
			}
			else if ((includeEmpty || !hasMatchPaths) && (inMatch || currentRow.size() > 0 || name.equals("]")))
			{
				if (StringUtils.isNullOrEmpty(matchedWildPath) || !(matchedPath + "/*").equals(matchedWildPath))
				{
					currentRow.setSize(keyIndexes.size());
					if (repeatElement)
					{
						addValue(repeatElementName, rowElementName);
					}
					rows.add(currentRow);
				}
			}

			currentRow = new Vector();
			nullIndexes.clear();
			hasNullIndexes = false;
			return true;
		}

		if (path.equals(groupPath))
		{
			if (hasTextMap)
			{
				Enumeration it = groupTextValues.keys();
				while (it.hasMoreElements())
				{
					String key = (String)it.nextElement();
	
					addValue(key, groupTextValues.get(key).toString());
				}
				groupTextValues.clear();
			}
			if (path.endsWith(name))
			{
				inGroup = false;
				groupPath = "";
			}
			if (inGroup || currentGroup.size() > 0)
			{
				groups.add(currentGroup);
				currentGroup = new Vector();
				nullIndexes.clear();
				hasNullIndexes = false;
			}
			return true;
		}
		return false;
	}


	/**
	 * Writes the captured value to the XML or JSON writer at a path built from parser stack
	 * entries from captureDepth down. Array levels become "/Row" and indexes above 0 get "[n]".
	 * When back at a string-mapped path, it stores the writer output as one value; the literal
	 * "null" becomes a Java null.
	 */
	private void flushRow(String name, boolean markedArray) throws ODataException
	{
		int depth = parser.getDepth() - 1;
		if (name != null && ((lastDepth != depth || !lastName.equals(name) || lastArrayIndex < 0)))
		{
			rowPathBuilder.setLength(0);
			
			for (int i = captureDepth; i <= depth; i++)
			{
				if (!parser.readString(i).equals("{"))
				{					
					if (parser.readString(i).equals("["))
					{
						if (i != depth || parser.readString(i - 1).equals("["))
						{
							rowPathBuilder.append("/Row");
						}
					}
					else
					{
						rowPathBuilder.append("/");
						if (StringUtils.isNullOrEmpty(parser.readString(i)))
						{
							rowPathBuilder.append(LocationType.a);
						}
						else
						{
							rowPathBuilder.append(parser.readString(i));
						}
					}
					
					if (parser.readInt(i) > 0)
					{
						rowPathBuilder.append("[").append(parser.readInt(i)).append("]");
					}
				}
			}
			
			if (markupType == xmlCode)
			{
				xmlWriter.add(rowPathBuilder.toString(), valueBuffer.toString());
			}
			else if (markupType == jsonCode)
			{
				if (markedArray)
				{
					if (!rowPathBuilder.toString().endsWith("]"))
					{
						rowPathBuilder.append("[0]");
					}
					jsonWriter.add(rowPathBuilder.toString(), valueBuffer.toString());
				}
				else if (lastEnd.equals("]") && lastName.equals(name))
				{
					if (!valueEmpty || rowPathBuilder.toString().indexOf('/', 1) > 0)
					{
						jsonWriter.add(rowPathBuilder.toString() + "[0]", (valueEmpty) ? null : valueBuffer.toString());
					}
				}
				else if (lastEnd.equals("}") && lastName.equals(name))
				{
					if (!valueEmpty || rowPathBuilder.toString().indexOf('/', 1) > 0)
					{
						jsonWriter.add(rowPathBuilder.toString(), (valueEmpty) ? null : valueBuffer.toString());
					}
				}
				else
				{
					jsonWriter.add(rowPathBuilder.toString(), valueBuffer.toString());
				}
			}
		}

		String shortPathPart = shortPath.toString();
		String wildPathPart = wildPath.toString();

		if (inMatch && !markedArray)
		{
			if (markupType == xmlCode)
			{
				if (stringNames.containsKey(shortPathPart))
				{
					String value = xmlWriter.toString();
					xmlWriter.reset();
					addValue(shortPathPart, value.equals("null") ? null : value);
					capturingString = false;
				}
				else if (stringNames.containsKey(wildPathPart))
				{
					String value = xmlWriter.toString();
					xmlWriter.reset();
					addValue(wildPathPart, value.equals("null") ? null : value);
					capturingString = false;
				}
			}
			else if (markupType == jsonCode)
			{
				if (stringNames.containsKey(shortPathPart))
				{
					String value = jsonWriter.toString();
					jsonWriter.reset();
					addValue(shortPathPart, value.equals("null") ? null : value);
					capturingString = false;
				}
				else if (stringNames.containsKey(wildPathPart))
				{
					String value = jsonWriter.toString();
					jsonWriter.reset();
					addValue(wildPathPart, value.equals("null") ? null : value);
					capturingString = false;
				}
			}
		}
	}


	private void popPath()
	{
		// Restores lengths saved at push time; it must stay paired one-to-one with the pushes in
		// onStartElement.
		shortPath.setLength(shortPathStarts[depth]);
		if (fullPathNames)
		{
			fullPath.setLength(pathStarts[depth]);
		}
		if (hasWildcards)
		{
			wildPath.setLength(wildPathStarts[depth]);
		}
		depth--;
		if (hasTextMap)
		{
			currentText = fullPathNames ? fullPath.toString() : shortPath.toString();
		}
	}
	
	

	/**
	 * Doubles all three stacks together, so they keep the same length.
	 */
	private void growStacks()
	{
		int[] tmpPathStarts = new int[pathStarts.length * 2];
		int[] tmpShortPathStarts = new int[pathStarts.length * 2];
		int[] tmpWildPathStarts = new int[pathStarts.length * 2];
		
		for (int i = 0; i <= depth; i++)
		{
			tmpPathStarts[i] = pathStarts[i];
			tmpShortPathStarts[i] = shortPathStarts[i];
			tmpWildPathStarts[i] = wildPathStarts[i];
		}
		pathStarts = tmpPathStarts;
		shortPathStarts = tmpShortPathStarts;
		wildPathStarts = tmpWildPathStarts;
	}

	
	public static String normalizeXPath(String path) throws ODataException
	{
		return expandXPath(path, false);
	}
	
	/**
	 * Turns a "$."-style path into slash form; anything not starting with '$' is returned
	 * unchanged. With expandBrackets, quoted brackets stay as brackets for convertPath to unwrap;
	 * without it they become segments.
	 */
	public static String expandXPath(String path, boolean expandBrackets) throws ODataException
	{
		if (path.indexOf('$') != 0)
		{
			return path;
		}

		String value = path.substring(1);
		StringBuilder xpath = new StringBuilder("/");
		boolean inQuote = false;
		char prev = '/';
		for (int i = 0; i < value.length(); i++)
		{
			if (value.charAt(i) == '.')
			{
				if (inQuote)
				{
					xpath.append(".");
				}
				else if (xpath.charAt(xpath.length() - 1) != '/')
				{
					xpath.append("/");
				}
			}
			else if (value.charAt(i) == '[')
			{
				if (value.charAt(i + 1) != '\'')
				{
					xpath.append("[");
				}
				else if (expandBrackets)
				{
					if (i > 1 && value.charAt(i - 1) == ']')
					{
						xpath.append("/");
					}
					xpath.append("[");
				}
				else if (xpath.charAt(xpath.length() - 1) != '/')
				{
					xpath.append("/");
				}
			}
			else if (value.charAt(i) == '\'')
			{
				if (inQuote)
				{
					inQuote = false;
				}
				else
				{
					inQuote = true;
				}
			}
			else if (value.charAt(i) == ']')
			{
				if (prev != '\'' || expandBrackets)
				{
					xpath.append(']');
				}
			}
			else
			{
				xpath.append(value.charAt(i));
			}
			prev = value.charAt(i);
		}
		return xpath.toString();
	}
	
	
	public Hashtable<String, Vector<String>> getGroupedValues()
	{
		return arrayValues;
	}

	@Override
	public void write(char[] data, int offset, int length) throws Exception
	{
		parseChars(data, offset, length);
	}

	@Override
	public void flush() throws Exception
	{
		endItem();
	}	

	/** A path seen outside the matched rows while paths were collected (a candidate row path), else null. */
	public String getPotentialXpath() {
		for (java.util.Map.Entry<String, Boolean> seen : seenPaths.entrySet())
			if (!seen.getValue())
				return seen.getKey();
		return null;
	}
}
