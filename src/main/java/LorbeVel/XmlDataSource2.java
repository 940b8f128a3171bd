package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Pushes parsed rows one at a time into the request; configure must run before processRows, since
 * processRows reads the request it stores.
 */
public class XmlDataSource2 extends ResourceLoader implements Authenticator, TokenHandler
{
	ConfigSession request;
	boolean pushRowsNext = false;
	boolean hasResponseHeaders = false;

	// number of rows pushed so far
	int rowIndex = 0;
	
	@Override
	public String getAuthUrl() {
		return "";
	}

	@Override
	public void configure(ConfigSession params2) throws ODataException {
		this.request = params2;
		
		// With parsedata off, the data is loaded as-is and none of the sink settings below, nor
		// the result-code check, apply.
		boolean parseData = StringUtils.getBoolean(params2.getProperty("parsedata"), true);
		if (! parseData) {
			// load without parsing
			loadData(params2);
			return;
		}

		// Any configured pushresponseheader entry turns on copying of those headers into every
		// pushed row.
		hasResponseHeaders = params2.getIntProperty("pushresponseheader") > 0;
		pushRowsNext = StringUtils.getBoolean(params2.getProperty("pushrowsnext"), false);
		
		// set up the response sink
		responseSink = new JsonBase(params2);
		responseSink.setHandler(this);
		int stdDepth = StringUtils.getInt(params2.getProperty("pagesize"), 1000);
		responseSink.setStartDepth(stdDepth);
		boolean useVectorItems = StringUtils.getBoolean(params2.getProperty("usevectoritems"), false);
		responseSink.setTypedValues(useVectorItems);
		responseSink.setNamePrefix(StringUtils.getString(params2.getProperty("pushprefix"), ""));
		responseSink.setKeepOrder(StringUtils.getBoolean(params2.getProperty("pushrepeatelementorder"), false));
		// Only the first character of pathdelimiter is used; an empty value fails on charAt(0).
		responseSink.setReplacementChar(StringUtils.getString(params2.getProperty("pathdelimiter"), "_").charAt(0));
		responseSink.setRepeatElement(
  				StringUtils.getBoolean(params2.getProperty("pushrepeatelementname"), false), 
  				StringUtils.getString(params2.getProperty("pushrepeatelementattrname"), "json:repeatElementName"));
		responseSink.setIncludeEmpty(
  				StringUtils.getBoolean(params2.getProperty("pushrowifmissingsubrepeat"), true));		
		
		Hashtable<String, String> saElements = new Hashtable<String, String>();
		// Path and name lists are paired by index, so their counts must match or configuration
		// stops here.
		if (params2.getIntProperty("elementmappath") != params2.getIntProperty("elementmapname"))
			throw ErrorFactory2.wrap(
					new DataSourceException(ErrorCategory.DATA_SOURCE, "You must specify an elementmappath for each elementmapname, and vice versa."));
		// Hashtable keys are unique, so a repeated path keeps only the name given last.
		for (int i=0; i<params2.getConfig().count("elementmappath"); i++)
			saElements.put(params2.getPropertyOr("elementmappath", i), params2.getPropertyOr("elementmapname", i));
		
		// get the a list of array elements to map to keyed arrays
		Hashtable<String, String> arrElems = new Hashtable<String, String>();
		if (params2.getIntProperty("elementarraymappath") != params2.getIntProperty("elementarraymapname"))
			throw ErrorFactory2.wrap(
					new DataSourceException(ErrorCategory.DATA_SOURCE, "You must specify an elementarraymappath for each elementarraymapname, and vice versa."));

		for (int i=0; i<params2.getIntProperty("elementarraymappath"); i++)
			arrElems.put(params2.getPropertyOr("elementarraymappath", i), params2.getPropertyOr("elementarraymapname", i));
		
		responseSink.setKeyMap(arrElems);
		responseSink.setStringStartDepth(StringUtils.getInt(params2.getProperty("flattenrepeatelementdepth"), -1));
	
		// get the list of aggregate element, and the list of aggregate names
		Hashtable<String, String> aggElems = new Hashtable<String, String>();
		if (params2.getIntProperty("aggregatepath") != params2.getIntProperty("aggregatename"))
			throw ErrorFactory2.wrap(
					new DataSourceException(ErrorCategory.DATA_SOURCE, "You must specify an aggregatepath for each aggregatename, and vice versa."));

		for (int i=0; i<params2.getIntProperty("aggregatepath"); i++)
			aggElems.put(params2.getPropertyOr("aggregatepath", i), params2.getPropertyOr("aggregatename", i));
		
		responseSink.setStringNames(aggElems);
		
		// the format of the aggregate output
		responseSink.setMarkupType(StringUtils.getString(params2.getProperty("aggregateformat"), JsonBase.jsonFormat));
		
		Hashtable<String, String> delElems = new Hashtable<String, String>();
		if (params2.getIntProperty("delimitedpath") != params2.getIntProperty("delimitedname"))
			throw ErrorFactory2.wrap(
					new DataSourceException(ErrorCategory.DATA_SOURCE, "You must specify an delimitedpath for each delimitedname, and vice versa."));

		for (int i=0; i<params2.getIntProperty("delimitedpath"); i++)
			delElems.put(params2.getPropertyOr("delimitedpath", i), params2.getPropertyOr("delimitedname", i));
		
		responseSink.setTextNames(delElems);
		responseSink.setDelimiter(StringUtils.getString(params2.getProperty("fielddelimiter"), ","));
		
			
		responseSink.setMaxDepth(StringUtils.getInt(params2.getProperty("maxarraydepth"), -1));
		responseSink.setSingleRecord(StringUtils.getBoolean(params2.getProperty("includezeroindexes"), false));
	
		// These three entries share the element map, so their values come back grouped under these
		// fixed names after loading.
		if (!StringUtils.isBlank(params2.getProperty("resultcodexpath")))
			saElements.put(params2.getProperty("resultcodexpath"), "resultcodexpath");
		if (!StringUtils.isBlank(params2.getProperty("resultsuccesscode")))
			saElements.put(params2.getProperty("resultsuccesscode"), "resultsuccesscode");
		if (!StringUtils.isBlank(params2.getProperty("errormsgxpath")))
			saElements.put(params2.getProperty("errormsgxpath"), "errormsgxpath");
		
		ArrayList<String> repeatXpath = new ArrayList<String>();
		for (int i=0; i<params2.getConfig().count("repeatelement"); i++)
			repeatXpath.add(params2.getPropertyOr("repeatelement", i));
		
		ArrayList<String> subRepeatXpath = new ArrayList<String>();
		for (int i=0; i<params2.getConfig().count("subrepeatelement"); i++)
			subRepeatXpath.add(params2.getPropertyOr("subrepeatelement", i));
		responseSink.addMatchPaths(subRepeatXpath);
		
		responseSink.setFullPathNames(StringUtils.getBoolean(params2.getProperty("indexparentnodes"), true));
		responseSink.setStripArrayPrefix(StringUtils.getBoolean(params2.getProperty("trimstartingparentindexes"), false));
		responseSink.setAddRepeatOrder(StringUtils.getBoolean(params2.getProperty("pushemptyarrayobjects"), false));
		responseSink.setCheckDuplicates(StringUtils.getBoolean(params2.getProperty("pushmissingarrayelements"), false));
		
		if (!StringUtils.isBlank(params2.getProperty("primitivecollectionmode")))
			responseSink.setPushMode(params2.getProperty("primitivecollectionmode"));
		else
			responseSink.setPushMode(JsonBase.pushEachEntry); 
		
		// The sink must be fully configured before init, and init must come before loadData, which
		// drives processRows.
		responseSink.init(saElements, repeatXpath, StringUtils.getBoolean(params2.getProperty("getallrepeatelementtags"), true));
		
		loadData(params2);
		
		//if any exceptions were recorded while loading, then throw them here
		if (pendingException != null)
			throw pendingException;
		
		// Only the first grouped value is compared, ignoring case; a mismatch raises code 327685
		// with the first error message, or with the returned code when no error message is grouped.
		Hashtable<String, Vector<String>> ret = responseSink.getGroupedValues();
		if (ret.containsKey("resultcodexpath")) {
			if (ret.get("resultcodexpath").get(0).toLowerCase().equals(params2.getProperty("resultsuccesscode").toLowerCase()) == false)
				throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.DATA_SOURCE, 327685,
						ret.containsKey("errormsgxpath") ? ret.get("errormsgxpath").get(0) : ret.get("resultcodexpath").get(0)));
		} else 
			if (ret.containsKey("errormsgxpath"))
				throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.DATA_SOURCE, 327685, ret.get("errormsgxpath").get(0)));
	}

	@Override
	public void onCommand(ConfigSession params2) throws ODataException {
	}
	
	@Override
	public void onMessages(ArrayList<Parameters> responseRows) throws ODataException {
		for (Parameters row2 : responseRows) {
			// Counting starts at 1, so the first row pushed gets rows@next "1".
			rowIndex += 1;
			if (pushRowsNext)
				row2.put("rows@next", StringUtils.intToString(rowIndex));
			// Each row is copied into the shared request settings and saved in turn, so rows are
			// stored in arrival order.
			Parameters top = request.getSettings();
			top.setReadOnly(StringUtils.getBoolean(request.getProperty("usevectoritems"), false));
			top.remove("*");
			top.copyFrom(row2);
			
			if ((streamingHandler != null) && hasResponseHeaders) {
				Hashtable<String, String> headTbl = streamingHandler.getResponseHeaders();

				// push out any response header values defined in the config properties
  				for (int i=0; i<request.getIntProperty("pushresponseheader"); i++) {
  					// Header names are lowercased for the lookup, so the header table is read with
  					// lowercase keys and the pushed property is named the same way.
  					String name = request.getPropertyOr("pushresponseheader", i).toLowerCase();
  					top.setProperty("header:"+name, headTbl.get(name));
  				}
			}
			request.save();
		}
	}	
}
