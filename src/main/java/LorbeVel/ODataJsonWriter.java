package LorbeVel;

/**
 * 
 * The JSON serializer which renders data to JSON format
 *
 */
public class ODataJsonWriter extends Serializer {
	private int itemCount = 0;

	/**
	 * Used to append the input element to the response (function need to be invoked repeatedly to build the entire request)
	 * @param outerContext for the query anwer to append the populate the contents to
	 * @param entity used to get the request fields to be serialized to JSON format
	 */
	@Override
	public void writeItem(CallContext2 outerContext, AttributeItem entity) throws ODataException {
		
		if (started == false) {
			// The header is written lazily, before the first item only.
			start(outerContext);
		}

		if (entity != null) {
			// Entities without a name, and function imports, write nothing. afterItem still runs
			// for them.
			if( !StringUtils.isNullOrEmpty(entity.getValue("odata:name"))
					&& !PathUtil.matches(entity.getValue("odata:kind"), "FunctionImport")) {
				// itemCount counts only written entries, so skipped entities never produce a stray
				// comma.
				if (itemCount > 0) {
					output.append(",");
				}
				// Above 3.0 each entry is an object with name, kind and url. Above 2.0 it has name
				// and url. Otherwise it is a bare URL-encoded name string.
				if(version > 3.0) {
					output.append("{\""
							+ "name" + "\":\"" + JsonEscaper.escape(entity.getValue("odata:name")) + "\""
							+ ",\""
							+ "kind" + "\":\"" + JsonEscaper.escape(entity.getValue("odata:kind")) + "\""
							+ ",\""
							+ "url" + "\":\"" + JsonEscaper.escape(StringUtils.encodeUrl(entity.getValue("odata:name"))) + "\""
							+ "}");
				} else if (version > 2.0) {
					output.append("{\""
							+ "name" + "\":\"" + JsonEscaper.escape(entity.getValue("odata:name")) + "\",\""
							+ "url" + "\":\"" + JsonEscaper.escape(StringUtils.encodeUrl(entity.getValue("odata:name"))) + "\""
							+ "}");
				} else {
					output.append("\"").append(
					JsonEscaper.escape(StringUtils.encodeUrl(entity.getValue("odata:name")))).append("\"");
				}
				
				++itemCount;
			}
		}
		afterItem(outerContext);
	}

	@Override
	protected boolean useWrapper() {
		return true;
	}

	@Override
	protected String getContentType(CallContext2 context) {
		return "application/json;charset=utf-8";
	}

	@Override
	protected void writeHeader(String containerName) {

		// Version 4.0 and up uses @odata.context, versions above 2.0 use odata.metadata, and older
		// versions use the d/EntitySets wrapper.
		if(version >= 4.0) {
			output.append("{\"@odata.context\":\"" + baseUrl + "$metadata\",\"value\":[");
		} else if (version > 2.0) {
			output.append("{\"odata.metadata\":\"" + baseUrl + "$metadata\",\"value\":[");
		} else {
			output.append("{\r\n");
			output.append("\"d\" : {\r\n");
			output.append("\"EntitySets\" : [\r\n");
		}
	}

}
