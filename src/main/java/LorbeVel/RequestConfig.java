package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holds request settings that applyHeadersAndCookies fills from properties; values already set are
 * kept, so explicit settings win over properties.
 */
public class RequestConfig extends HttpRequest {

	private String requestType = "";
	private String baseUrl = "";
	private String postData = "";
	private Boolean useTransformSink = false;
	
	private Hashtable<String, String> elementNames = new Hashtable<String, String>();
	private Hashtable<String, String> aggregateNames = new Hashtable<String, String>();
	private Hashtable<String, String> delimitedNames = new Hashtable<String, String>();	
	private ArrayList<String> subRepeatElements = new ArrayList<String>();	
	private ArrayList<String> repeatElementXpaths = new ArrayList<String>();		
	
	protected ExportFormat format = ExportFormat.RAW;
	
	private String additionalText = "";
	private Hashtable<String, String> additionalValues = new Hashtable<String, String>();
	
	public RequestConfig() {
	}
	
	public String getRequestType() {
		return requestType;
	}

	public Hashtable<String, String> getElementNames() {
		return elementNames;
	}

	public Hashtable<String, String> getAggregateNames() {
		return aggregateNames;
	}

	public Hashtable<String, String> getDelimitedNames() {
		return delimitedNames;
	}
		
	public ArrayList<String> getSubRepeatElements() {
		return subRepeatElements;
	}

	public ArrayList<String> getRepeatElementXpaths() {
		return repeatElementXpaths;
	}

	public String getPostData() {
		return postData;
	}
	
	public boolean isUseTransformSink() {
		return useTransformSink;
	}
	
	public ExportFormat getFormat() {
		return format;
	}
	
	public void setFormat(ExportFormat format) {
		this.format = format;
	}

	// Fills every value that is still unset from the given properties.
	public void applyHeadersAndCookies(Parameters oaProperties) throws ODataException {
		if (StringUtils.isNullOrEmpty(requestType) && ! StringUtils.isNullOrEmpty(oaProperties.getValue("requesttype"))) {
			this.requestType = oaProperties.getValue("requesttype");
		}		
		if (StringUtils.isNullOrEmpty(postData) && ! StringUtils.isNullOrEmpty(oaProperties.getValue("postdata"))) {
			this.postData = oaProperties.getValue("postdata");
		}
		if (StringUtils.isNullOrEmpty(baseUrl) && ! StringUtils.isNullOrEmpty(oaProperties.getValue("baseurl"))) {
			this.baseUrl = oaProperties.getValue("baseurl");
		}		
		if (StringUtils.isNullOrEmpty(url) && ! StringUtils.isNullOrEmpty(oaProperties.getValue("url"))) {
			this.url = oaProperties.getValue("url");
		}		
		// Only a false value can be overwritten here, so once true it stays true on later calls.
		if (! useTransformSink && ! StringUtils.isNullOrEmpty(oaProperties.getValue("usetransformsink"))) {
			this.useTransformSink = StringUtils.toBoolean(oaProperties.getValue("usetransformsink"), false);
		}		
		// Each list or table is filled only while empty, so calling this again never merges or
		// duplicates entries.
		if (this.repeatElementXpaths.size() == 0) {
			for (int i=0; i < oaProperties.getCount("repeatelementxpath"); i++) {
				this.repeatElementXpaths.add(oaProperties.getValueAt("repeatelementxpath", i)); 
			}			
		}
		if (this.subRepeatElements.size() == 0) {
			for (int i=0; i < oaProperties.getCount("subrepeatelement"); i++) {
				this.subRepeatElements.add(oaProperties.getValueAt("subrepeatelement", i)); 
			}			
		}
		if (elementNames.size() == 0) {
			for (int i=0; i < oaProperties.getCount("elementname"); i++) {
				// Keyed by elementpath and counted by elementname; the path at the same index
				// pairs with each name, and a later duplicate path replaces the earlier name.
				this.elementNames.put(oaProperties.getValueAt("elementpath", i), oaProperties.getValueAt("elementname", i)); 
			}
		}
		if (aggregateNames.size() == 0) {
			for (int i=0; i < oaProperties.getCount("aggregatepath"); i++) {
				// Keyed by path with the name as value, counted by aggregatepath.
				this.aggregateNames.put(oaProperties.getValueAt("aggregatepath", i), oaProperties.getValueAt("aggregatename", i)); 
			}
		}		
		if (delimitedNames.size() == 0) { 
			for (int i=0; i < oaProperties.getCount("delimitedpath"); i++) {
				// Unlike the other tables this one is keyed by name with the path as value.
				this.delimitedNames.put(oaProperties.getValueAt("delimitedname", i), oaProperties.getValueAt("delimitedpath", i)); 
			}
		}		
	}	
}
