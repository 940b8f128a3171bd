package LorbeVel;

import java.util.Vector;

// Adapter class that accepts elements and passes them to the attached handler,
// or, if there is none, to a feed formatter selected from the requested feed format.

public class ResponseHandler3 implements TreeVisitor {
	// The handler that will be sent the elements.
	private RequestConfigurer handler = null;

	private boolean initialized = false;

	private ODataException error = null;

	private RequestHandler3 formatter = null;

	private Vector buffer = null;
	
	private FeedOperation operation = null;

	// CONSTRUCTORS
	public ResponseHandler3(RequestConfigurer handler) {
		this.handler = handler;
	}

	@Override
	public void visit(CallContext2 context, AttributeItem item) throws ODataException {
		// One-time setup on the first item. A formatter is only chosen when no handler is
		// attached, and initialized is set only once a formatter exists. With a handler and no
		// formatter, setup, including operation.prepare, runs again for every item.
		if (!initialized) {
			if (handler == null)
				selectFormatter(context);
			AttributeItem sig = context.getSignature();
			String nm = sig.getFirstValue("_opname", false);
			if (nm != null)
				operation =  (FeedOperation)context.settings.operations.get(nm);
			if (operation != null)
				operation.prepare(sig);
			if (formatter != null) {
				initialized = true;			
				formatter.handle(context);
			}
		}

		AttributeItem shallow = null;
		// With shallowItems, a shallow copy is taken before the item is restricted, so the copy
		// keeps the original contents.
		if (context.settings.shallowItems) {
			shallow = AttributeItem.shallowCopy(item, false);
			item.restrictTo("*");
		}
		
		if (buffer != null) {
			if (shallow == null) {
				AttributeItem newItem = new AttributeItem();
				if (item.isHashBased())
					newItem.setHashBased(true);
				newItem.mergeFrom(item, false);
				FeedItemWrapper wrapper = new FeedItemWrapper(newItem);
				buffer.add(wrapper);
			} else
				buffer.add(shallow);
		}

		if (handler != null) {
			FeedItemWrapper wrapper = null;
			if (shallow == null)
				wrapper = new FeedItemWrapper(item);
			else
				wrapper = new FeedItemWrapper(shallow);
			try {
				handler.configure(wrapper);
			} catch (ConnectorException e) {
				throw e instanceof ODataException ? (ODataException) e : ExceptionWrapper.wrap(e);
			}
		} else if (formatter != null) {
			formatter.visit(context, item);
		}
	}

	// Select the feed formatter corresponding to the requested feed format
	private void selectFormatter(CallContext2 context) throws ODataException {
		if (formatter == null && context.output != null) {
			String feedName = context.settings.feedFormat;

			// These skip formats leave formatter null, and the fallback below is never reached for
			// them.
			if (feedName != null && (feedName.equals("odata_skip") || feedName.equals("rest_skip")))
				return;

			if (feedName == null || feedName.equals("")) {
				// nothing
			} else if (feedName.equals("html")) {
				formatter = new HtmlResultWriter();
			} else if (feedName.equals("json")) {
				formatter = new JsonRssWriter();
			} else if (feedName.equals("jsonp")) {
				formatter = new JsonpWriter();
			} else if (feedName.equals("atom")) {
				formatter = new AtomWriter();
			} else if (feedName.equals("rss")) {
				formatter = new RssWriter();
			} else if (feedName.equals("iqy")) {
				formatter = new NoOpListener3();
			} else if (feedName.equals("infoxml")) {
				formatter = new NoOpListener3();
			} else if (feedName.equals("info-j")) {
				formatter = new NoOpListener3();
			} else if (feedName.equals("raw_response_bytes")) {
				formatter = new NoOpListener3();
			} else if (feedName.equals("console")) {
				formatter = new ConsoleWriter();
			} else if (feedName.equals("dsmetadata")) {
				formatter = new MetadataWriter();
			} else if (feedName.equals("wsdl")) {
				formatter = new NoOpListener3();
			} else if (feedName.equals("googlegadgetinfo")) {
				formatter = new NoOpListener3();
			} else if (feedName.equals("csv") || feedName.equals("tsv")) {
				formatter = new CsvWriter();
			} else if (feedName.equals("soap")) {
				formatter = new OperationTracker();
			} else if (feedName.equals("odata")) {
				formatter = new ODataWriter();
			} else if (feedName.equals("odata_json")) {
				formatter = new ODataJsonFeedWriter();
			} else if (feedName.equals("dsdefault")) {
				formatter = new Serializer();
			} else if (feedName.equals("dsdefault_json")) {
				formatter = new ODataJsonWriter();
			} else if (feedName.equals("odata_action")) {
				formatter = new ODataActionWriter();
			} else if (feedName.equals("odata_action_json")) {
				formatter = new CollectionOutput();
			} else if (feedName.equals("phone")) {
				formatter = new RssPhoneHtmlWriter();
			} else if (feedName.equals("phoneinfo") || feedName.equals("null")) {
				formatter = new NoOpListener3();
			} else if (feedName.equals("sharepoint")) {
				formatter = new SharePointWriter();
			} else if (feedName.equals("swagger")) {
				formatter = new SwaggerWriter();
			} else if (feedName.equals("oas")) {
				formatter = new OpenApiWriter();
			} else {
				// if custom format
				CustomFormatter responseWriter = null;
				try {
					// A lookup failure is ignored and treated like a format that was not found.
					responseWriter = context.findFormatter(feedName);
				} catch (Exception e) {
				}
				if (responseWriter != null)
					formatter = new ResponseWriter(responseWriter);
				else {
					error = new ODataException("format", "Feed formatter " + feedName + " could not be found. " + "Using rss to report error.");
				}
			}

			// An empty or unknown format falls back to RSS, and feedFormat is rewritten so later
			// code sees "rss".
			if (formatter == null) {
				// always have a formatter set
				formatter = new RssWriter();
				context.settings.feedFormat = "rss";
			}
			ItemUtils.prepareContext(context);
		}
	}
}
