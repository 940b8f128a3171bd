package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Streaming reader of an OData JSON feed on the tree's JSON reader: one row per element under the
 * match paths, names from the key map, nested arrays pushed as JSON text, and the page's next link
 * kept for paging.
 */
public class JsonParser extends JsonBase
{
	public static final String DEFAULT_MODE = JsonBase.pushEachEntry;

	/** Rows read by the last finished page. */
	public int totalPageRecordCount = 0;
	/** Next page link found in the last page, or null. */
	public String nextPageLink = null;

	private final ArrayList<String> rowPaths = new ArrayList<String>();
	private final ArrayList<String> nextLinkPaths = new ArrayList<String>();
	private Hashtable keyMap = null;
	private ParseListener forward = null;
	private boolean initialized = false;
	private boolean streamed = false;
	private boolean complete = false;

	public JsonParser(ConfigSession context) throws ODataException
	{
		super(context);
		setNextLinkPaths(StringUtils.asList(new String[]{"/json/[@odata.nextLink]", "/json/d/__next", "/json/[odata.nextLink]"}));
		super.setListener(new ParseListener()
		{
			public void startPath(StringBuilder path)
			{
				if (forward != null) forward.startPath(path);
			}

			public void endPath(StringBuilder path, String value)
			{
				if (!StringUtils.isEmpty(value) && nextLinkPaths.contains(path.toString()))
				{
					nextPageLink = value;
				}
				if (forward != null) forward.endPath(path, value);
			}
		});
	}

	/** The listener that also gets every path read (an error reader). */
	@Override
	public void setListener(ParseListener listener)
	{
		forward = listener;
	}

	/** The paths whose value is the next page link (v2 "__next", v4 "@odata.nextLink"). */
	public void setNextLinkPaths(List<String> paths)
	{
		nextLinkPaths.clear();
		for (String path : paths)
		{
			nextLinkPaths.add(normalizePath(path));
		}
	}

	/**
	 * Whether the elements of a row's nested objects and arrays are pushed as columns of their own
	 * (flattened, the default); false pushes each member of the row whole, as JSON text.
	 */
	public void setPushAggregateElements(boolean push)
	{
		setStringStartDepth(push ? -1 : 0);
	}

	/** Names for values collected by path and added to every row. */
	public void setTransformMap(Hashtable map)
	{
		setTextNames(map);
	}

	/** The entity name of the feed, added to every row as "entityname". */
	public void setEntityName(String entityName)
	{
		if (StringUtils.isEmpty(entityName))
		{
			getGroupedValues().remove("entityname");
			return;
		}
		Vector<String> value = new Vector<String>();
		value.add(entityName);
		getGroupedValues().put("entityname", value);
	}

	@Override
	public void setKeyMap(Hashtable valueMap)
	{
		keyMap = valueMap;
		super.setKeyMap(valueMap);
	}

	/** The row paths: each element under one of them is a row. */
	@Override
	public void addMatchPaths(ArrayList<String> paths)
	{
		rowPaths.addAll(paths);
	}

	/** Paths whose elements are grouped into the enclosing row (JsonBase's match paths). */
	protected void addGroupPaths(ArrayList<String> paths)
	{
		super.addMatchPaths(paths);
	}

	@Override
	public void init(Hashtable keyMap, ArrayList<String> valuePaths, boolean useKeyMap) throws ODataException
	{
		super.init(keyMap, valuePaths, useKeyMap);
		initialized = true;
	}

	private void ensureInit() throws ODataException
	{
		if (!initialized)
		{
			init(keyMap == null ? new Hashtable() : keyMap, rowPaths, true);
		}
	}

	/** Reads a whole response body. */
	@Override
	public void parse(String document) throws ODataException
	{
		ensureInit();
		complete = false;
		nextPageLink = null;
		super.parse(document);
		streamed = false;
	}

	/** Reads the next chunk of a response body; the page is read through by finishPage. */
	@Override
	public void parseChars(char[] chars, int offset, int count) throws ODataException
	{
		ensureInit();
		complete = false;
		if (!streamed) nextPageLink = null;
		super.parseChars(chars, offset, count);
		streamed = true;
	}

	/** Ends the page: sends its rows to the handler and counts them. */
	public void finishPage() throws ODataException
	{
		if (initialized)
		{
			if (streamed)
			{
				complete();
			}
			else
			{
				endItem();
			}
			totalPageRecordCount = getItemCount();
			rows.clear();
		}
		else
		{
			totalPageRecordCount = 0;
		}
		streamed = false;
		complete = true;
	}

	/** Whether the page has been read through. */
	public boolean isComplete()
	{
		return complete;
	}

	public String getNextPageLink()
	{
		return nextPageLink;
	}
}
