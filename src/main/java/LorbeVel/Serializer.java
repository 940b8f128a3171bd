package LorbeVel;

/**
 * The "dsdefault" feed format: the OData service document, one collection for each item that has
 * an odata:name and is not a FunctionImport, written as AtomPub XML (ODataJsonWriter writes it as
 * JSON). The first item writes the content type and the header; each item's text is then sent to
 * the call's output at once. The service's base URL comes from the call's settings and the OData
 * version from the request's odata:version (4.0 when not given).
 */
public class Serializer implements RequestHandler3 {
	protected boolean started = false;
	protected StringBuilder output = new StringBuilder();
	protected double version = 4.0;
	protected String baseUrl = "";

	/** The header is written with the first item (start), so nothing is done here. */
	@Override
	public void handle(CallContext2 context) throws ODataException {
	}

	@Override
	public void visit(CallContext2 context, AttributeItem item) throws ODataException {
		writeItem(context, item);
	}

	public void writeItem(CallContext2 outerContext, AttributeItem entity) throws ODataException {
		if (!started) {
			start(outerContext);
		}
		if (entity != null && !StringUtils.isNullOrEmpty(entity.getValue("odata:name"))
				&& !PathUtil.matches(entity.getValue("odata:kind"), "FunctionImport")) {
			String name = entity.getValue("odata:name");
			output.append("<collection href=\"").append(ItemUtils.escapeXml(StringUtils.encodeUrl(name)))
					.append("\"><atom:title>").append(ItemUtils.escapeXml(name)).append("</atom:title></collection>");
		}
		afterItem(outerContext);
	}

	/** Reads the version and base URL, sets the content type and writes the header. */
	protected void start(CallContext2 context) throws ODataException {
		started = true;
		AttributeItem request = context.getElement();
		if (request != null) {
			version = StringUtils.parseDouble(request.getFirstValue("odata:version", true), version);
		}
		if (context.settings != null && context.settings.baseUrl != null) {
			baseUrl = context.settings.baseUrl.endsWith("/") ? context.settings.baseUrl : context.settings.baseUrl + "/";
		}
		AttributeItem headers = context.getAttributes("_httpheaders");
		if (headers != null) {
			headers.addAttribute("Content-Type", getContentType(context));
		}
		writeHeader("Default");
	}

	/** Sends what was written so far to the call's output; with no output it is dropped. */
	protected void afterItem(CallContext2 context) throws ODataException {
		try {
			if (context != null && context.output != null) {
				context.output.write(StringUtils.toBytes(output.toString()));
				context.output.flush();
			}
			output.setLength(0);
		} catch (Exception x) {
			throw new ODataException("rsb:odata_response", "Unable to write the service document to the response. " + CodedException.messageOf(x));
		}
	}

	/** Whether the collections are wrapped in an object (the JSON form) rather than listed in a workspace. */
	protected boolean useWrapper() {
		return false;
	}

	protected String getContentType(CallContext2 context) {
		return "application/xml;charset=utf-8";
	}

	protected void writeHeader(String containerName) {
		output.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		output.append("<service xmlns=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\" xml:base=\"")
				.append(ItemUtils.escapeXml(baseUrl)).append("\"><workspace><atom:title>")
				.append(ItemUtils.escapeXml(containerName))
				.append("</atom:title>");
	}
}
