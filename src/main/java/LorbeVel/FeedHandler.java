package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Collects the columns of an OData feed from its XML or JSON content and describes it as one
 * entity.
 */
public class FeedHandler extends ODataConnector implements
		FeedProcessor, TokenHandler, CommandListener {

	private String entitySetName = null;
	private String entityName = null;
	private String feedUrl = null;
	private String potentialXpath = null;
	private boolean isJson = false;
	private boolean isXml = false;
	private ConnectorException error = null;
	private final RsbXmlBase xmlParser;
	private final JsonBase jsonParser;
	private final ResultBatch result = new ResultBatch();
	private final Vector<PropertyDefinition> columns = new Vector<PropertyDefinition>();
	public TreeMap<String, PropertyDefinition> columnMap = new TreeMap<String, PropertyDefinition>(
			String.CASE_INSENSITIVE_ORDER);
	private TypeTracker jsonBuilder = null;
	private boolean sortColumns = false;

	public FeedHandler(ConfigSession ctx) throws ConnectorException {
		config = ctx;
		xmlParser = createXmlParser(config, this);
		jsonParser = createJsonParser(config, this);

		// Column sorting stays off unless the property is set and parses as true.
		if (!StringUtils.isNullOrEmpty(config
				.getProperty("sortFeedURLColumns"))) {
			sortColumns = StringUtils.toBoolean(
					config.getProperty("sortFeedURLColumns"),
					sortColumns);
		}
	}

	@Override
	public void setNodePath(String nodePath) {
		xmlParser.setNodePath(nodePath);
		jsonParser.setNodePath(nodePath);
	}

	@Override
	public void setContainer(String container) throws ODataException {
		applyContainer(container);
	}

	/** The feed's entries belong to the named entity set; an empty name leaves it to the feed. */
	private void applyContainer(String container) {
		if (!StringUtils.isNullOrEmpty(container)) {
			entitySetName = container;
		}
	}

	@Override
	public void setTableMode(boolean table) {
		// ignore
	}

	@Override
	public void setWriter(OutputWriter w) {
		// ignore
	}

	@Override
	public void setFeedUrl(String entityId) {
		feedUrl = entityId;
	}

	@Override
	public void setContentType(String type) {
		// The JSON check runs first, so a type containing both "json" and "xml" is handled as
		// JSON.
		if (!StringUtils.isNullOrEmpty(type)
				&& type.toLowerCase().contains("json")) {
			isJson = true;
			jsonBuilder = new TypeTracker();
		} else if (!StringUtils.isNullOrEmpty(type)
				&& (type.contains("xml") || type
						.contains("atom"))) {
			isXml = true;
		} else {
			format = type;
		}
	}

	@Override
	public ResultBatch getResult() {
		return result;
	}

	@Override
	public void characters(char[] chunk, int len, int blocksize) {
		// After the first error the remaining chunks are ignored; complete rethrows that error.
		if (error == null) {
			try {
				if (isJson) {
					if (jsonParser != null) {
						jsonParser.parseChars(chunk, len, blocksize);
					}
				} else if (isXml) {
					xmlParser.parseChars(chunk, len, blocksize);
				} else {
					error = ErrorFactory
							.create(ErrorCategory.METADATA,
									327685,
									"Invalid markup. Expected xml or json, but instead found [{0}].",
									format);
				}
			} catch (ConnectorException x) {
				error = x;
			}
		}
	}

	/**
	 * Builds the entity description from the collected columns; it must run after all content has
	 * been written.
	 */
	@Override
	public void complete() throws ConnectorException {
		if (error != null) {
			throw error;
		}
		if (entitySetName == null && feedUrl != null) {
			entitySetName = UrlUtils.getEntitySet(feedUrl);
		}
		if (entityName == null) {
			entityName = entitySetName;
		}
		if (isJson) {
			for (PropertyDefinition column : columns) {
				// JSON column types are known only after every value has been tracked, so they are
				// set here rather than when the column is added.
				column.title = sqlTypeToEdm(ValueDecoder
						.toSqlType(jsonBuilder.getType(column.name)));
			}
			potentialXpath = jsonParser.getPotentialXpath();
		}

		// describe the feed entity with the collected columns
		EntityModel record = new EntityModel();
		EntityDefinition attribute = new EntityDefinition();
		attribute.name = entityName;
		attribute.properties = columns;
		attribute.propertyMap = columnMap;
		SortableItem group = new SortableItem();
		group.name = entitySetName;
		group.entityType = entityName;
		if (potentialXpath != null) {
			group.attributes.put("feedpotentialxpath",
					potentialXpath);
		}
		group.resolvedType = attribute;
		record.entityTypes.put(entityName, attribute);
		record.entitySetsByType.put(entitySetName, group);
		Vector<SortableItem> ordered = new Vector<SortableItem>();
		ordered.add(group);
		record.entitySets = ordered;
		result.items.add(record);
	}

	@Override
	public void finish() {
		// nothing to do
	}

	@Override
	public void onCommand(ConfigSession ctx)
			throws ODataException {
		// nothing to do
	}

	@Override
	public void onMessages(ArrayList<Parameters> items)
			throws ODataException {
		// build the columns from the first item
		AttributeItem mergedFeedItem = new AttributeItem("anonymous", true, false);
		// Only the first item is read, merged into a fresh item; later entries in the list have no
		// effect on the columns.
		mergedFeedItem.mergeFrom(((FeedItemWrapper) items.get(0)).getItem(), true);
		Parameters item = new FeedItemWrapper(mergedFeedItem);

		PropertyDefinition c;
		Vector sorted = new Vector();
		Vector keys = new Vector();
		for (String currentKey : item.getNames()) {
			// Skips the internal keys, attribute keys and the promoted EntitySet and CategoryTerm
			// values, along with columns already seen.
			if (!StringUtils.isEqual(currentKey, "_")
					&& !currentKey.contains("@")
					&& !StringUtils.isEqual(currentKey,
							"EntitySet")
					&& !StringUtils.isEqual(currentKey,
							"CategoryTerm")
					&& !columnMap
							.containsKey(currentKey)) {
				// a new column; inline items count only when they carry a value of their own
				if (item.list(currentKey + "_*").length == 0 || !StringUtils.isNullOrEmpty(item.getValue(currentKey))) {
					c = new PropertyDefinition();
					c.name = currentKey;
					if (isXml) {
						c.title = StringUtils
								.defaultIfEmpty(item
										.getValue(currentKey
												+ "@type"),
										"Edm.String");
					} else if (isJson) {
						c.hidden = true;
						if (item.count(currentKey) == 1) {
							jsonBuilder.track(currentKey,
									item.getValue(currentKey));
						}
					}
					if (sortColumns) {
						sorted.add(c);
						// Columns are ordered by their index in the item, and only once all keys
						// are collected.
						keys.add(item.getInt(currentKey));
					} else {
						columns.add(c);
					}
					columnMap.put(currentKey, c);
				}
			}
		}
		if (sortColumns && sorted.size() > 0) {
			for (Object s : StringUtils.sortByKeys(sorted, keys)) {
				columns.add((PropertyDefinition) s);
			}
		}
		// this logic only applies to XML
		if (isXml) {
			String cg = item.getValueAt("CategoryTerm", 0);
			// use the category for a default if there is no table name available
			if (entityName == null && !StringUtils.isNullOrEmpty(cg)) {
				// For a qualified term such as "ns.Type" the last part is used, so "a.b.c" gives
				// "c".
				if (cg.contains(".")) {
					String[] parts = StringUtils.split(cg, ".");
					entityName = parts[parts.length - 1];
				} else {
					entityName = cg;
				}
			}
			if (entitySetName == null
					&& !StringUtils.isNullOrEmpty(item.getValueAt(
							"EntitySet", 0))) {
				entitySetName = item.getValueAt(
						"EntitySet", 0);
			}
		}
	}

	/**
	 * @return a parser tuned for XML
	 */
	private static RsbXmlBase createXmlParser(
			final ConfigSession ctx, CommandListener l)
			throws ODataException {

		RsbXmlBase parser = new RsbXmlBase(ctx);
		parser.setCallback(l);
		parser.setBatchSize(1);
		parser.setStrict(false);

		// promote elements as columns
		Hashtable<String, String> elements = new Hashtable<String, String>();
		// These feed-level values turn up as the pseudo-columns EntitySet and CategoryTerm that
		// onMessages reads.
		elements.put("/feed/title", "EntitySet");
		elements.put("/feed/entry/category@term",
				"CategoryTerm");

		// pull out data elements
		parser.addPathMap(elements,
				"/feed/entry/content/properties", true);
		return parser;
	}

	private static JsonBase createJsonParser(
			final ConfigSession ctx, TokenHandler l)
			throws ODataException {

		JsonBase parser = new JsonBase(ctx);
		parser.setHandler(l);
		parser.setStartDepth(1);
		parser.setStrict(false); 

		// promote elements as columns
		ArrayList<String> elements = new ArrayList<String>();
		elements.add("/json/value");
		String query = ctx
				.getProperty("FeedPotentialXpath");
		// A custom path is added next to /json/value unless it repeats it.
		if (!StringUtils.isNullOrEmpty(query)
				&& !StringUtils.isEqual(query,
						"/json/value")) {
			elements.add(query);
		}

		// setup
		parser.init(null, elements, true);

		return parser;
	}

	/**
	 * Any SQL type not listed maps to Edm.String.
	 */
	private static String sqlTypeToEdm(final int sqlType) {
		String edmType;
		if (sqlType == Types.INTEGER) {
			edmType = "Edm.Int32";
		} else if (sqlType == Types.BIGINT) {
			edmType = "Edm.Int64";
		} else if (sqlType == Types.SMALLINT) {
			edmType = "Edm.Int16";
		} else if (sqlType == Types.BOOLEAN) {
			edmType = "Edm.Boolean";
		} else if (sqlType == Types.DOUBLE
				|| sqlType == Types.FLOAT) {
			edmType = "Edm.Double";
		} else if (sqlType == Types.DECIMAL) {
			edmType = "Edm.Decimal";
		} else if (sqlType == Types.TIME) {
			edmType = "Edm.Time";
		} else if (sqlType == Types.TIMESTAMP) {
			edmType = "Edm.DateTime";
		} else if (sqlType == Types.DATE) {
			edmType = "Edm.Date";
		} else if (sqlType == Types.BINARY) {
			edmType = "Edm.Binary";
		} else { // anything else
			edmType = "Edm.String";
		}
		return edmType;
	}
}
