package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class ODataConnectorTest {

	private static final String METADATA = "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">"
			+ "<edmx:DataServices><Schema Namespace=\"Demo\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">"
			+ "<EntityType Name=\"Product\"><Key><PropertyRef Name=\"ID\"/></Key>"
			+ "<Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/>"
			+ "<Property Name=\"Name\" Type=\"Edm.String\"/><Property Name=\"Price\" Type=\"Edm.Decimal\"/></EntityType>"
			+ "<EntityContainer Name=\"Container\"><EntitySet Name=\"Products\" EntityType=\"Demo.Product\"/></EntityContainer>"
			+ "</Schema></edmx:DataServices></edmx:Edmx>";

	/** An order's inline feed of lines, each line with its inline feed of items, as a navigation collection reads it. */
	private static final String LINES = "<m:inline xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""
			+ " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"><feed>"
			+ "<entry><content type=\"application/xml\"><m:properties><d:LineID>1</d:LineID></m:properties></content>"
			+ "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Items\" title=\"Items\"><m:inline><feed>"
			+ "<entry><content type=\"application/xml\"><m:properties><d:Sku>A7</d:Sku></m:properties></content></entry>"
			+ "<entry><content type=\"application/xml\"><m:properties><d:Sku>B2</d:Sku></m:properties></content></entry>"
			+ "</feed></m:inline></link></entry></feed></m:inline>";

	private static final String PART = "Content-Type: application/http\r\n\r\nHTTP/1.1 ";

	private HttpServer server;
	private final List<String> seen = new CopyOnWriteArrayList<>();

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/svc/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type"));
			seen.add(body);
			if (path.equals("/svc/"))
				reply(ex, 200, "application/json", "{\"value\":[{\"name\":\"Products\",\"kind\":\"EntitySet\",\"url\":\"Products\"}]}");
			else if (path.equals("/svc/long/"))
				reply(ex, 200, "application/json", "{\"value\":[" + " ".repeat(9000) + "{\"name\":\"Products\",\"kind\":\"EntitySet\",\"url\":\"Products\"}]}");
			else if (path.endsWith("$metadata"))
				reply(ex, 200, "application/xml", METADATA);
			else if (path.endsWith("/Products") && body.isEmpty())
				reply(ex, 200, "application/json", "{\"@odata.context\":\"$metadata#Products\",\"value\":["
						+ "{\"ID\":1,\"Name\":\"Bread\",\"Price\":2.5},{\"ID\":2,\"Name\":\"Milk\",\"Price\":3.5}]}");
			else if (path.endsWith("/Products"))
				reply(ex, 201, "application/json", "{\"@odata.context\":\"$metadata#Products/$entity\",\"ID\":7,\"Name\":\"Tea\"}");
			else if (path.endsWith("/Lines"))
				reply(ex, 200, "application/atom+xml", LINES);
			else if (path.endsWith("/$batch") && body.contains("Orders"))
				reply(ex, 200, "multipart/mixed; boundary=r1", "--r1\r\n" + PART + "400 Bad Request\r\nContent-Type: application/json\r\n\r\n"
						+ "{\"error\":{\"code\":\"400\",\"message\":\"Orders is read-only.\"}}\r\n--r1--\r\n");
			else if (path.endsWith("/$batch"))
				reply(ex, 200, "multipart/mixed; boundary=r1", "--r1\r\nContent-Type: multipart/mixed; boundary=c1\r\n\r\n"
						+ "--c1\r\n" + PART + "201 Created\r\nContent-Type: application/json\r\n\r\n{\"ID\":8,\"Name\":\"Jam\"}\r\n"
						+ "--c1\r\n" + PART + "201 Created\r\nContent-Type: application/json\r\n\r\n{\"ID\":9,\"Name\":\"Oil\"}\r\n"
						+ "--c1\r\n" + PART + "204 No Content\r\nOData-EntityId: Products(ID=10)\r\n\r\n\r\n"
						+ "--c1--\r\n--r1--\r\n");
			else
				reply(ex, 404, "application/json", "{\"error\":{\"code\":\"404\",\"message\":\"Resource not found.\"}}");
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A call context with the connection an OData step reads its settings from (version 4, JSON). */
	private OperationContext context() throws Exception {
		CallContext2 root = new CallContext2(null, null, null, null, null, 0);
		root.setInput(new AttributeItem());
		OperationContext context = new OperationContext(root);
		Connection2 connection = new Connection2();
		connection.setProperty("ODataVersion", "4.0");
		connection.setProperty("DataFormat", "JSON");
		context.setObject("connection", connection);
		return context;
	}

	/** The step's input as the program's payload builder starts it: the service url and the error paths. */
	private Parameters input(OperationContext context) throws Exception {
		Parameters props = context.getRootConfig();
		props.set("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/svc/");
		StringUtils.registerErrorPaths(props, ServiceConstants.PROPERTY_NAMES, ServiceConstants.PROPERTY_DEFAULTS);
		return props;
	}

	private static List<String> run(OperationContext context, Authenticator step, Parameters input, String... columns)
			throws Exception {
		List<String> rows = new ArrayList<>();
		context.execute(step, input, row -> {
			StringBuilder text = new StringBuilder();
			for (String column : columns)
				text.append(text.length() > 0 ? "|" : "").append(row.get(column));
			rows.add(text.toString());
		});
		return rows;
	}

	@Test
	void aServiceDocumentReadInSeveralChunksListsItsEntitySets() throws Exception {
		OperationContext context = context();
		Parameters input = input(context);
		input.set("url", input.get("url") + "long/");
		assertEquals(List.of("Products|EntitySet"), run(context, new ServiceInitializer(), input, "name", "kind"));
	}

	@Test
	void readsTheServiceDocumentTheModelFromMetadataAndATableFromTheFeed() throws Exception {
		OperationContext context = context();
		List<String> tables = run(context, new ServiceInitializer(), input(context), "name", "kind", "href");
		assertEquals(List.of("Products|EntitySet|" + input(context).get("url") + "Products"), tables);

		MetadataStep metadata = new MetadataStep();
		context.addItemTo(metadata, input(context));
		assertEquals("GET /svc/$metadata null", seen.get(2));
		EntityModel schema = metadata.build().items.get(0);
		EntityDefinition product = schema.entityTypes.get("Demo.Product");
		List<String> properties = new ArrayList<>();
		for (PropertyDefinition p : product.properties)
			properties.add(p.name + " " + p.type + (p.isKey ? " key" : ""));
		assertEquals(List.of("ID Edm.Int32 key", "Name Edm.String", "Price Edm.Decimal"), properties);
		assertEquals("Products", schema.entitySets.get(0).name);

		Parameters query = input(context);
		query.set("urltype", "search");
		query.set("parentType", "EntitySet");
		query.set("entityset", "Products");
		query.set("select", "ID, Name,Price");
		query.set("filter", "Price gt 2");
		query.set("top", "2");
		List<String> rows = run(context, new ServiceRequestHandler(), query, "ID", "Name", "Price");
		assertEquals("GET /svc/Products?$select=ID%2CName%2CPrice&$filter=Price%20gt%202&$top=2 null", seen.get(4));
		assertEquals(List.of("1|Bread|2.5", "2|Milk|3.5"), rows);
	}

	@Test
	void insertPostsTheEntryBuiltFromTheTypedPropertiesAndReadsBackTheNewRow() throws Exception {
		OperationContext context = context();
		Parameters insert = input(context);
		insert.set("entityset", "Products");
		insert.set("parentType", "Singleton");
		String[][] columns = { { "ID", "7", "Edm.Int32" }, { "Name", "Tea", "Edm.String" }, { "Price", "4.25", "Edm.Decimal" } };
		for (int i = 0; i < columns.length; i++) {
			insert.setValueAt("propertyname", columns[i][0], i);
			insert.setValueAt("propertyvalue", columns[i][1], i);
			insert.setValueAt("propertytype", columns[i][2], i);
		}
		List<String> rows = run(context, new HttpMethodStep(), insert, "ID", "Name");

		assertEquals("POST /svc/Products application/json", seen.get(0));
		String payload = seen.get(1).replaceAll("\\s", "");
		for (String member : new String[] { "\"ID\":7", "\"Name\":\"Tea\"", "\"Price\":4.25" })
			assertTrue(payload.contains(member), payload);
		assertEquals(List.of("7|Tea"), rows);
	}

	@Test
	void aBatchSendsItsChangesetAndEachPartsResponseIsARow() throws Exception {
		OperationContext context = context();
		BatchRequestBuilder2 batch = new BatchRequestBuilder2(false);
		batch.setBaseUri(input(context).get("url"));
		batch.setMethod("POST");
		batch.setInChangeset(true);
		for (String name : new String[] { "Jam", "Oil" }) {
			ArrayList<Header> headers = new ArrayList<>();
			headers.add(new Header("Content-Type", "application/json"));
			batch.appendRequest(0, "{\"Name\":\"" + name + "\"}", "Products", headers);
		}
		Parameters input = input(context);
		input.set("batchid", batch.getBatchBoundary());
		input.set("postdata", batch.toString());
		input.set("parentType", "Singleton");
		List<String> rows = run(context, new SessionTask(), input, "ID", "Name");

		assertEquals("POST /svc/$batch multipart/mixed; boundary=batch_" + batch.getBatchBoundary(), seen.get(0));
		assertEquals(batch.toString(), seen.get(1));
		assertTrue(seen.get(1).contains("POST Products HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: 14\r\n\r\n{\"Name\":\"Oil\"}"));
		assertEquals(List.of("8|Jam", "9|Oil", "10|null"), rows);
	}

	@Test
	void anODataErrorIsReportedWithItsMessage() throws Exception {
		OperationContext context = context();
		Parameters query = input(context);
		query.set("urltype", "search");
		query.set("parentType", "EntitySet");
		query.set("entityset", "Orders");
		Exception error = assertThrows(Exception.class, () -> run(context, new ServiceRequestHandler(), query));
		assertEquals("HTTP 404 Not Found: [404] Resource not found.", error.getMessage());

		// A failed part of a batch stops the batch with the part's own error.
		Parameters batch = input(context);
		batch.set("batchid", "b1");
		batch.set("postdata", "--batch_b1\r\nContent-Type: application/http\r\n\r\nPOST Orders HTTP/1.1\r\n\r\n\r\n--batch_b1--\r\n");
		error = assertThrows(Exception.class, () -> run(context, new SessionTask(), batch));
		assertEquals("400: Orders is read-only.", error.getMessage());
	}

	@Test
	void anAtomFeedUnderANavigationCollectionGivesARowForEachInlineItemWithItsLine() throws Exception {
		OperationContext context = context();
		Parameters query = input(context);
		query.set("urltype", "search");
		query.set("parentType", "NavigationCollection");
		query.set("navigationType", "Collection");
		query.set("pushOnNavigation", "Items");
		query.set("entityset", "Lines");
		assertEquals(List.of("1|A7", "1|B2"), run(context, new ServiceRequestHandler(), query,
				"content_properties_lineid", "link_inline_feed_entry_content_properties_sku"));
	}
}
