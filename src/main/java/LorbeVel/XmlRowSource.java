package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class XmlRowSource extends XmlDataSource3 implements Authenticator, CommandListener {
	ConfigSession config;
	Hashtable aggregateMap;
	Hashtable<String, String> splitAggregateMap;
	boolean pushRowsNext;
	boolean pushResponseHeader;
	int limit;
	int rowCount;

	@Override
	public String getAuthUrl() {
		return "";
	}

	@Override
	public void configure(ConfigSession config) throws ConnectorException {
		this.config = config;

		// With parsedata false the source is loaded with no parser setup and no result-code
		// checks.
		if (!StringUtils.toBoolean(config.getValue("parsedata"), true)) {
			this.loadSource(config);
			return;
		}

		pushResponseHeader = (config.count("pushresponseheader") > 0);
		pushRowsNext = StringUtils.toBoolean(config.getValue("pushrowsnext"), false);
		// A positive Limit below PageSize also caps the batch size. For example, Limit 50 with
		// PageSize 1000 gives batches of 50.
		limit = StringUtils.toInt(config.getValue("Limit"), 0);
		int pageSize = StringUtils.toInt(config.getValue("PageSize"), 1000);
		if (limit > 0 && limit < pageSize) {
			pageSize = limit;
		}
		this.encoding = StringUtils.valueOrDefault(config.getValue("decoding"), "NONE").toUpperCase();
		// Any decoding other than NONE turns the parser off.
		if (!encoding.equalsIgnoreCase("NONE")) {
			useParser = false;
		} else {
			useParser = true;
		}

		{
			processor = new RsbXmlBase(config);
			processor.setCallback(this);
			processor.setBatchSize(pageSize);
			processor.setTrimText(StringUtils.toBoolean(config.getValue("usevectoritems"), false));
			processor.setNamespace(StringUtils.valueOrDefault(config.getValue("pushprefix"), ""));
			processor.setNamespaceAware(StringUtils.toBoolean(config.getValue("outputprefix"), false));
			processor.setRepeatElementOrder(StringUtils.toBoolean(config.getValue("pushrepeatelementorder"), false));
			processor.setIncludeUnmatched(StringUtils.toBoolean(config.getValue("pushrowifmissingsubrepeat"), true));

			Hashtable elementMap = new Hashtable();
			// Each path/name pair list must have equal counts, or configuration fails before
			// anything is loaded. In the maps built below, a repeated path keeps the last name.
			if (config.count("elementmappath") != config.count("elementmapname")) {
				throw ExceptionWrapper
						.wrap(new ErrorBuilder(ErrorCode.DATA_SOURCE,
								"You must specify an elementmappath for each elementmapname, and vice versa."));
			}
			for (int i = 0; i < config.getItems().count("elementmappath"); ++i) {
				elementMap.put(config.getValueAt("elementmappath", i), config.getValueAt("elementmapname", i));
			}

			Hashtable elementArrayMap = new Hashtable();
			if (config.count("elementarraymappath") != config.count("elementarraymapname")) {
				throw ExceptionWrapper
						.wrap(new ErrorBuilder(ErrorCode.DATA_SOURCE,
								"You must specify an elementarraymappath for each elementarraymapname, and vice versa."));
			}
			for (int i = 0; i < config.count("elementarraymappath"); ++i) {
				elementArrayMap.put(config.getValueAt("elementarraymappath", i),
						config.getValueAt("elementarraymapname", i));
			}
			processor.setFieldMap(elementArrayMap);

			aggregateMap = new Hashtable();
			if (config.count("aggregatepath") != config.count("aggregatename")) {
				throw ExceptionWrapper
						.wrap(new ErrorBuilder(ErrorCode.DATA_SOURCE,
								"You must specify an aggregatepath for each aggregatename, and vice versa."));
			}
			for (int i = 0; i < config.count("aggregatepath"); ++i) {
				aggregateMap.put(config.getValueAt("aggregatepath", i), config.getValueAt("aggregatename", i));
			}
			processor.setValueMap(aggregateMap);
			processor.setOutputType(StringUtils.valueOrDefault(config.getValue("aggregateformat"), RsbXmlBase.XML));

			Hashtable delimitedMap = new Hashtable();
			if (config.count("delimitedpath") != config.count("delimitedname")) {
				throw ExceptionWrapper
						.wrap(new ErrorBuilder(ErrorCode.DATA_SOURCE,
								"You must specify a delimitedpath for each delimitedname, and vice versa."));
			}
			for (int i = 0; i < config.count("delimitedpath"); ++i) {
				delimitedMap.put(config.getValueAt("delimitedpath", i), config.getValueAt("delimitedname", i));
			}
			processor.setTransformMap(delimitedMap);

			processor.setListSeparator(StringUtils.valueOrDefault(config.getValue("fielddelimiter"), ","));

			splitAggregateMap = new Hashtable();
			if (config.count("splitaggregatepath") != config.count("splitaggregatename")) {
				throw ExceptionWrapper
						.wrap(new ErrorBuilder(ErrorCode.DATA_SOURCE,
								"You must specify a splitaggregatepath for each splitaggregatename, and vice versa."));
			}
			for (int i = 0; i < config.count("splitaggregatepath"); ++i) {
				// Unlike the other maps, a repeated splitaggregatepath keeps its first name.
				if (!splitAggregateMap.containsKey(config.getValueAt("splitaggregatepath", i))) {
					splitAggregateMap.put(config.getValueAt("splitaggregatepath", i),
							config.getValueAt("splitaggregatename", i));
				}
			}

			// These keys go into the element map after the user pairs, so their values are
			// collected under fixed names and checked once loading finishes.
			if (!StringUtils.isEmpty(config.getValue("resultcodexpath"))) {
				elementMap.put(config.getValue("resultcodexpath"), "resultcodexpath");
			}

			if (!StringUtils.isEmpty(config.getValue("resultsuccesscode"))) {
				elementMap.put(config.getValue("resultsuccesscode"), "resultsuccesscode");
			}

			if (!StringUtils.isEmpty(config.getValue("errormsgxpath"))) {
				elementMap.put(config.getValue("errormsgxpath"), "errormsgxpath");
			}

			ArrayList repeatElements = new ArrayList();
			for (int i = 0; i < config.getItems().count("repeatelement"); ++i) {
				repeatElements.add(config.getValueAt("repeatelement", i));
			}
			processor.setFullPath(StringUtils.toBoolean(config.getValue("indexparentnodes"), true));

			ArrayList subRepeatElements = new ArrayList();
			for (int i = 0; i < config.getItems().count("subrepeatelement"); ++i) {
				subRepeatElements.add(config.getValueAt("subrepeatelement", i));
			}
			processor.addExcludePaths(subRepeatElements);

			processor.initParse(elementMap, repeatElements,
					StringUtils.toBoolean(config.getValue("getallrepeatelementtags"), true));
			this.loadSource(config);
			// A parse error recorded during loading is rethrown before the result code is checked.
			if (error != null) {
				throw error;
			}

			Hashtable response = processor.getCollectedValues();
			if (response.containsKey("resultcodexpath")) {
				// The first collected result code must equal resultsuccesscode, compared
				// case-insensitively.
				boolean successResult = ((String) ((Vector) response.get("resultcodexpath")).get(0))
						.toLowerCase().equals(config.getValue("resultsuccesscode").toLowerCase());
				if (!successResult) {
					Vector errorMessages = (Vector) response.get("errormsgxpath");
					throw ExceptionWrapper
							.wrap(new ErrorBuilder(ErrorCode.DATA_SOURCE, 327685,
									errorMessages != null ? (String) errorMessages.get(0)
											: (String) ((Vector) response.get("resultcodexpath")).get(0)));
				}
			} else if (response.containsKey("errormsgxpath")) {
				throw ExceptionWrapper.wrap(new ErrorBuilder(ErrorCode.DATA_SOURCE, 327685,
						(String) ((Vector) response.get("errormsgxpath")).get(0)));
			}
		}
	}

	@Override
	public void onCommand(ConfigSession context) throws ODataException {
	}

	@Override
	public void onMessages(ArrayList<Parameters> records) throws ODataException {
		for (Parameters record : records) {
			// rowCount runs across batches. Once it passes the limit the source is closed and the
			// rest of the batch is dropped: with limit 3 and a batch of 5, rows 1 to 3 are pushed.
			++rowCount;
			if (limit > 0 && rowCount > limit) {
				this.close();
				return;
			}
			final boolean useVector = StringUtils.toBoolean(config.getValue("usevectoritems"), false);
			if (pushRowsNext) {
				record.setValue("rows@next", StringUtils.fromInt(rowCount));
			}
			// The same settings object is reused for every row, so it is cleared before the copy
			// to keep values from leaking between rows.
			final Parameters row = config.getSettings();
			row.setReadOnly(useVector);
			row.remove("*");
			row.copyFrom(record);

			if (sink != null && pushResponseHeader) {
				Hashtable headers = sink.getHeaders();
				for (int i = 0; i < config.count("pushresponseheader"); ++i) {
					// Header names are lowercased both for the lookup and for the pushed
					// "header:<name>" key.
					String name = config.getValueAt("pushresponseheader", i).toLowerCase();
					row.putValue("header:" + name, (String) headers.get(name));
				}
			}

			for (int i = 0, n = config.count("aggregatename"); i < n; ++i) {
				String aggregatedValueName = StringUtils
						.valueOrDefault(config.getValueAt("aggregatename", i), "").toLowerCase();
				boolean aggregatedValueExists = false;
				int valueIndex = -1;

				if (useVector) {
					// In vector mode the aggregate name resolves to a slot index through the row
					// map; -1 means it is absent.
					valueIndex = row.getMap().containsKey(aggregatedValueName) ? ((Integer) row.getMap().get(aggregatedValueName)).intValue() : -1;
					if (valueIndex >= 0) {
						aggregatedValueExists = true;
					}
				} else if (row.count(aggregatedValueName) > 0) {
					aggregatedValueExists = true;
				}

				if (aggregatedValueExists) {
					// The path is lowercased, so splitaggregatepath entries only match when
					// written in lower case.
					String xPath = config.getValueAt("aggregatepath", i).toLowerCase();
					StringBuilder aggregatedValue = new StringBuilder();
					int valueCount = (useVector) ? row.getCountAt(valueIndex)
							: row.count(aggregatedValueName);
					for (int index = 0; index < valueCount; ++index) {
						// append each value, separated by CRLF
						if (aggregatedValue.length() > 0) {
							aggregatedValue.append("\r\n");
						}

						if (useVector) {
							aggregatedValue.append(row.getValueAt(valueIndex, index));
						} else {
							aggregatedValue.append(row.getValue(aggregatedValueName, index));
						}

						// Indexes are zero-based, so "path[0]" receives the first value alone.
						String indexedXPath = xPath + "[" + index + "]";
						if (splitAggregateMap.containsKey(indexedXPath)) {
							row.putValue(splitAggregateMap.get(indexedXPath),
									(useVector) ? row.getValueAt(valueIndex, index)
											: row.getValue(aggregatedValueName, index));
						}
					}

					// The bare path receives all values joined by CRLF. For example, "a" and "b"
					// become "a\r\nb".
					if (splitAggregateMap.containsKey(xPath)) {
						row.putValue(splitAggregateMap.get(xPath), aggregatedValue.toString());
					}
				}
			}

			// The row is pushed even when no aggregates matched.
			config.pushRow();
		}
	}
}
