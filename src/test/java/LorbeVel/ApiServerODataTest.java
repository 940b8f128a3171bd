package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The API Server connection (URL=.../api.rsc/) through the driver's connection, against a loopback OData v4 service. */
class ApiServerODataTest {

	private static final String METADATA = "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">"
			+ "<edmx:DataServices><Schema Namespace=\"Shop\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">"
			+ "<EntityType Name=\"Products\"><Key><PropertyRef Name=\"ID\"/></Key><Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/>"
			+ "<Property Name=\"Name\" Type=\"Edm.String\"/><Property Name=\"Price\" Type=\"Edm.Decimal\"/></EntityType>"
			+ "<EntityType Name=\"Orders\"><Key><PropertyRef Name=\"OrderID\"/></Key><Property Name=\"OrderID\" Type=\"Edm.Int32\" Nullable=\"false\"/>"
			+ "<Property Name=\"ProductID\" Type=\"Edm.Int32\"/></EntityType>"
			+ "<EntityContainer Name=\"Shop\"><EntitySet Name=\"Products\" EntityType=\"Shop.Products\"/>"
			+ "<EntitySet Name=\"Orders\" EntityType=\"Shop.Orders\"/></EntityContainer></Schema></edmx:DataServices></edmx:Edmx>";

	/** The $metadata document the service answers; a test may swap it before it connects. */
	private String metadata = METADATA;
	private HttpServer server;
	/**
	 * Each request but $metadata and the service document: method, path and decoded query, then the body if any; a $batch
	 * request, then each of its parts after a '|': method, path and body.
	 */
	private final List<String> seen = new CopyOnWriteArrayList<>();
	private final AtomicInteger metadataRequests = new AtomicInteger();
	/** Answers carry no OData-Version header, as a service that is not an API Server resource. */
	private boolean unversioned;
	private final Map<Integer, String> products = new TreeMap<>(Map.of(1, "\"Bread\",\"Price\":2.5", 2, "\"Milk\",\"Price\":3.5", 3, "\"Tea\",\"Price\":1.25"));

	@BeforeEach
	void start() throws IOException {
		server = DriverConnections.serve(this::handle);
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
		String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), body = raw.replaceAll("\\s", "");
		if (path.endsWith("$metadata")) {
			metadataRequests.incrementAndGet();
			reply(ex, 200, "application/xml", metadata);
			return;
		}
		if (path.endsWith("/api.rsc/")) {
			metadataRequests.incrementAndGet();
			reply(ex, 200, "application/json", "{\"@odata.context\":\"$metadata\",\"value\":[{\"name\":\"Orders\",\"kind\":\"EntitySet\",\"url\":\"Orders\"},"
					+ "{\"name\":\"Products\",\"kind\":\"EntitySet\",\"url\":\"Products\"}]}");
			return;
		}
		if (path.endsWith("$batch")) {
			batch(ex, raw);
			return;
		}
		seen.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
		String key = path.matches(".*\\(\\d+\\)") ? path.replaceAll(".*\\((\\d+)\\)", "$1") : null;
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (!body.isEmpty() && (type == null || !type.startsWith("application/json")))
			reply(ex, 415, "application/json", "{\"error\":{\"code\":\"415\",\"message\":\"Only JSON is read.\"}}");
		else if (path.endsWith("/Orders"))
			reply(ex, 403, "application/json", "{\"error\":{\"code\":\"403\",\"message\":\"Orders may not be read by this user.\"}}");
		else if (key != null && !products.containsKey(Integer.valueOf(key)))
			reply(ex, 404, "application/json", "{\"error\":{\"code\":\"404\",\"message\":\"No Products with key " + key + ".\"}}");
		else if (ex.getRequestMethod().equals("GET") && key != null)
			reply(ex, 200, "application/json", "{\"@odata.context\":\"$metadata#Products/$entity\",\"ID\":" + key + ",\"Name\":" + products.get(Integer.valueOf(key)) + "}");
		else if (ex.getRequestMethod().equals("GET")) {
			// The feed in the order and window the query asks for; $filter is left to the test's requests.
			List<String> rows = new ArrayList<>();
			products.forEach((id, rest) -> rows.add("{\"ID\":" + id + ",\"Name\":" + rest + "}"));
			if (query != null && query.contains("$orderby=Price desc"))
				rows.sort((a, b) -> b.replaceAll(".*Price\":", "").compareTo(a.replaceAll(".*Price\":", "")));
			if (query != null && query.contains("$filter=Price gt 2"))
				rows.removeIf(r -> r.contains("Tea"));
			if (query != null && query.contains("$skip=1"))
				rows.remove(0);
			if (query != null && query.contains("$top=2"))
				rows.subList(2, rows.size()).clear();
			reply(ex, 200, "application/json", "{\"@odata.context\":\"$metadata#Products\",\"value\":[" + String.join(",", rows) + "]}");
		} else if (ex.getRequestMethod().equals("POST"))
			reply(ex, 201, "application/json", body);
		else if (ex.getRequestMethod().equals("DELETE")) {
			products.remove(Integer.valueOf(key));
			ex.sendResponseHeaders(204, -1);
			ex.close();
		} else
			reply(ex, 200, "application/json", "{\"ID\":" + key + "}");
	}

	/** Answers each part of a $batch changeset with 201 and the entry it posted, or 400 for the name Bad. */
	private void batch(HttpExchange ex, String body) throws IOException {
		StringBuilder parts = new StringBuilder(), out = new StringBuilder("--b\r\nContent-Type: multipart/mixed; boundary=c\r\n\r\n");
		Matcher part = Pattern.compile("(\\w+) \\S*?(/api\\.rsc/\\S*) HTTP/1\\.1\r\n.*?\r\n\r\n(\\{.*?\\})?\\s*--", Pattern.DOTALL).matcher(body);
		while (part.find()) {
			String entry = part.group(3) == null ? "" : part.group(3).replaceAll("\\s", "");
			parts.append(" | ").append(part.group(1)).append(' ').append(part.group(2)).append(' ').append(entry);
			boolean refused = entry.contains("\"Bad\"");
			out.append("--c\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 ").append(refused ? "400 Bad Request" : "201 Created")
					.append("\r\nContent-Type: application/json\r\n\r\n")
					.append(refused ? "{\"error\":{\"code\":\"400\",\"message\":\"Bad is no name.\"}}" : entry).append("\r\n");
		}
		seen.add("POST " + ex.getRequestURI().getPath() + parts);
		reply(ex, 200, "multipart/mixed; boundary=b", out.append("--c--\r\n--b--\r\n").toString());
	}

	private void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		if (!unversioned)
			ex.getResponseHeaders().add("OData-Version", "4.0");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Connection open(String extra) {
		return DriverConnections.open("URL=" + DriverConnections.base(server) + "/api.rsc/;" + extra);
	}

	/** Each row's values of the named columns, joined with a space. */
	private static List<String> columns(ResultSet result, String... names) throws SQLException {
		List<String> values = new ArrayList<>();
		while (result.next()) {
			List<String> row = new ArrayList<>();
			for (String name : names)
				row.add(result.getString(name));
			values.add(String.join(" ", row));
		}
		return values;
	}

	@Test
	void theMetadataListsTheEntitySetsAndEachTablesOwnColumnsWithTheirTypesAndKeys() throws Exception {
		try (Connection c = open("")) {
			DatabaseMetaData meta = c.getMetaData();
			assertEquals(List.of("Orders", "Products"), columns(meta.getTables(null, null, "%", null), "TABLE_NAME"));
			assertEquals(List.of("Etag VARCHAR", "ID INTEGER", "Name VARCHAR", "Price DECIMAL"),
					columns(meta.getColumns(null, null, "Products", null), "COLUMN_NAME", "TYPE_NAME"));
			assertEquals(List.of("ID"), columns(meta.getPrimaryKeys(null, null, "Products"), "COLUMN_NAME"));
		}
	}

	@Test
	void aQueryPushesItsFilterOrderAndPagingAndReadsTheFeedsValuesForEveryColumnAndAggregate() throws Exception {
		try (Connection c = open(""); Statement s = c.createStatement()) {
			assertEquals(List.of("Milk", "Bread"), DriverConnections.rows(s.executeQuery("SELECT Name FROM Products WHERE Price > 2 ORDER BY Price DESC")));
			assertEquals("GET /api.rsc/Products?$select=Name,ID&$filter=Price gt 2&$orderby=Price desc", seen.get(0));
			assertEquals(List.of("1", "2"), DriverConnections.rows(s.executeQuery("SELECT TOP 2 ID FROM Products ORDER BY ID")));
			assertEquals("GET /api.rsc/Products?$select=ID&$orderby=ID&$top=2", seen.get(1));
			DriverConnections.rows(s.executeQuery("SELECT ID FROM Products ORDER BY ID LIMIT 1 OFFSET 1"));
			assertEquals("GET /api.rsc/Products?$select=ID&$orderby=ID&$skip=1&$top=1", seen.get(2));
			assertEquals(List.of("null|1|Bread|2.5000000000", "null|2|Milk|3.5000000000", "null|3|Tea|1.2500000000"),
					DriverConnections.rows(s.executeQuery("SELECT * FROM Products")));
			assertEquals(List.of("3|1|3"), DriverConnections.rows(s.executeQuery("SELECT COUNT(*), MIN(ID), MAX(ID) FROM Products")));
		}
	}

	@Test
	void aLookupByTheWholeKeyRequestsTheEntityByItsUrlUnderTheService() throws Exception {
		try (Connection c = open("DataFormat=JSON;"); Statement s = c.createStatement()) {
			assertEquals(List.of("2|Milk"), DriverConnections.rows(s.executeQuery("SELECT ID, Name FROM Products WHERE ID = 2")));
			SQLException missing = assertThrows(SQLException.class, () -> s.executeQuery("SELECT Name FROM Products WHERE ID = 9").next());
			assertTrue(missing.getMessage().contains("No Products with key 9."), missing.getMessage());
		}
		assertEquals(List.of("GET /api.rsc/Products(2)", "GET /api.rsc/Products(9)"), seen);
	}

	@Test
	void aNumberComparedWithANumericFunctionOfAColumnIsSentAsANumber() throws Exception {
		try (Connection c = open("SupportsFormulas=true;"); Statement s = c.createStatement()) {
			s.executeQuery("SELECT Name FROM Products WHERE FLOOR(Price) = 3").next();
		}
		assertEquals("GET /api.rsc/Products?$select=Name,ID&$filter=floor(Price) eq 3", seen.get(seen.size() - 1));
	}

	@Test
	void aCastInTheSelectListIsWorkedOutOverTheFeedsValuesNotAskedOfTheService() throws Exception {
		try (Connection c = open(""); Statement s = c.createStatement()) {
			assertEquals(List.of("1", "2", "3"), DriverConnections.rows(s.executeQuery("SELECT CAST(ID AS VARCHAR) FROM Products")));
		}
	}

	@Test
	void insertUpdateAndDeleteWriteTheEntityByItsKeyAndGiveTheCount() throws Exception {
		try (Connection c = open("DataFormat=JSON;"); Statement s = c.createStatement()) {
			assertEquals(1, s.executeUpdate("INSERT INTO Products (ID, Name, Price) VALUES (4, 'Jam', 4.75)"));
			assertEquals(1, s.executeUpdate("UPDATE Products SET Price = 9.5 WHERE ID = 2"));
			assertEquals(1, s.executeUpdate("DELETE FROM Products WHERE ID = 3"));
		}
		assertEquals(List.of("POST /api.rsc/Products {\"@odata.type\":\"#Shop.Products\",\"Name\":\"Jam\",\"ID\":4,\"Price\":4.75}",
				"PATCH /api.rsc/Products(2) {\"@odata.type\":\"#Shop.Products\",\"Price\":9.5}", "DELETE /api.rsc/Products(3)"), seen);
	}

	@Test
	void aTextValueWithLeadingZerosIsWrittenAsAString() throws Exception {
		try (Connection c = open("DataFormat=JSON;"); Statement s = c.createStatement()) {
			s.executeUpdate("INSERT INTO Products (ID, Name) VALUES (4, '007')");
		}
		assertEquals(List.of("POST /api.rsc/Products {\"@odata.type\":\"#Shop.Products\",\"Name\":\"007\",\"ID\":4}"), seen);
	}

	/**
	 * A connection that lists the tables from the service document (one naming an ODataVersion below 4) writes, with no
	 * DataFormat, in the service document's format: the service answers 415 to any body but JSON.
	 */
	@Test
	void anInsertTakesTheFormatOfTheServiceDocument() throws Exception {
		try (Connection c = open("ODataVersion=3.0;"); Statement s = c.createStatement()) {
			assertEquals(1, s.executeUpdate("INSERT INTO Products (ID, Name) VALUES (4, 'Jam')"));
		}
		assertEquals(List.of("POST /api.rsc/Products {\"odata.type\":\"Shop.Products\",\"Name\":\"Jam\",\"ID\":4}"), seen);
	}

	@Test
	void aServiceDocumentAnsweredWithoutAnODataVersionIsRefused() throws Exception {
		unversioned = true;
		try (Connection c = open("ODataVersion=3.0;")) {
			SQLException refused = assertThrows(SQLException.class, () -> c.getMetaData().getTables(null, null, "%", null));
			assertTrue(refused.getMessage().contains("The OData response could not be validated."), refused.getMessage());
		}
	}

	@Test
	void anUpdateOrDeleteOverTheRowsItReadsWritesEachEntityByItsKey() throws Exception {
		try (Connection c = open("DataFormat=JSON;"); Statement s = c.createStatement()) {
			assertEquals(2, s.executeUpdate("UPDATE Products SET Name = 'Rye' WHERE Price > 2"));
			assertEquals(1, s.executeUpdate("UPDATE Products SET Name = UPPER(Name) WHERE ID = 1"));
			assertEquals(2, s.executeUpdate("DELETE FROM Products WHERE Price > 2"));
		}
		assertEquals(List.of("GET /api.rsc/Products?$select=ID&$filter=Price gt 2", "PATCH /api.rsc/Products(1) {\"@odata.type\":\"#Shop.Products\",\"Name\":\"Rye\"}",
				"PATCH /api.rsc/Products(2) {\"@odata.type\":\"#Shop.Products\",\"Name\":\"Rye\"}", "GET /api.rsc/Products",
				"PATCH /api.rsc/Products(1) {\"@odata.type\":\"#Shop.Products\",\"Name\":\"BREAD\"}", "GET /api.rsc/Products?$select=ID&$filter=Price gt 2",
				"DELETE /api.rsc/Products(1)", "DELETE /api.rsc/Products(2)"), seen);
	}

	@Test
	void anUnknownTableAndTheServicesErrorsReachTheCaller() throws Exception {
		try (Connection c = open("DataFormat=JSON;"); Statement s = c.createStatement()) {
			SQLException unknown = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM NoSuchTable"));
			assertTrue(unknown.getMessage().contains("The table 'NoSuchTable' was not found."), unknown.getMessage());
			SQLException read = assertThrows(SQLException.class, () -> s.executeQuery("SELECT OrderID FROM Orders").next());
			assertTrue(read.getMessage().contains("HTTP 403 Forbidden: [403] Orders may not be read by this user."), read.getMessage());
			SQLException write = assertThrows(SQLException.class, () -> s.executeUpdate("UPDATE Products SET Name = 'X' WHERE ID = 99"));
			assertTrue(write.getMessage().contains("No Products with key 99."), write.getMessage());
		}
	}

	@Test
	void aPreparedInsertsBatchGoesAsOneBatchRequestWithAPartPerRowAndGivesEachRowsCount() throws Exception {
		try (Connection c = open("DataFormat=JSON;BatchSize=10;");
				PreparedStatement insert = c.prepareStatement("INSERT INTO Products (ID, Name, Price) VALUES (?, ?, ?)")) {
			for (int id = 4; id <= 6; id++) {
				insert.setInt(1, id);
				insert.setString(2, "P" + id);
				insert.setDouble(3, id + 0.5);
				insert.addBatch();
			}
			assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());
		}
		assertEquals(List.of("POST /api.rsc/$batch | POST /api.rsc/Products/ {\"@odata.type\":\"#Shop.Products\",\"ID\":4,\"Name\":\"P4\",\"Price\":4.5}"
				+ " | POST /api.rsc/Products/ {\"@odata.type\":\"#Shop.Products\",\"ID\":5,\"Name\":\"P5\",\"Price\":5.5}"
				+ " | POST /api.rsc/Products/ {\"@odata.type\":\"#Shop.Products\",\"ID\":6,\"Name\":\"P6\",\"Price\":6.5}"), seen);
	}

	@Test
	void batchSizeSplitsTheRowsIntoBatchRequestsAndARefusedPartFailsTheBatchWithTheServicesMessage() throws Exception {
		try (Connection c = open("DataFormat=JSON;BatchSize=2;");
				PreparedStatement insert = c.prepareStatement("INSERT INTO Products (ID, Name) VALUES (?, ?)")) {
			for (String name : new String[] { "A", "B", "C" }) {
				insert.setInt(1, 7);
				insert.setString(2, name);
				insert.addBatch();
			}
			assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());
			assertEquals(List.of(2, 1), seen.stream().map(request -> request.split("\\|").length - 1).toList());
			insert.setString(2, "Bad");
			insert.addBatch();
			BatchUpdateException refused = assertThrows(BatchUpdateException.class, insert::executeBatch);
			assertTrue(refused.getMessage().contains("Bad is no name."), refused.getMessage());
		}
	}

	@Test
	void aConnectionReadsTheServicesMetadataOnceForAllItsLookups() throws Exception {
		try (Connection c = open("DataFormat=JSON;"); Statement s = c.createStatement()) {
			DriverConnections.rows(s.executeQuery("SELECT Name FROM Products WHERE Price > 2"));
			c.getMetaData().getColumns(null, null, "Products", null);
			s.executeUpdate("INSERT INTO Products (ID, Name, Price) VALUES (4, 'Jam', 4.75)");
			s.executeUpdate("UPDATE Products SET Price = 9.5 WHERE ID = 2");
			DriverConnections.rows(s.executeQuery("SELECT COUNT(*) FROM Products"));
		}
		// Once for the list of entity sets, once for the columns of all of them.
		assertEquals(2, metadataRequests.get());
	}

	@Test
	void aNavigationViewListsEveryColumnOfItsTargetEvenOneWithoutAnnotations() throws Exception {
		// Products gains a property of an open complex type that declares no properties of its own; Orders a navigation to Products.
		metadata = METADATA.replace("<Property Name=\"Price\" Type=\"Edm.Decimal\"/>", "<Property Name=\"Price\" Type=\"Edm.Decimal\"/><Property Name=\"Extra\" Type=\"Shop.Extra\"/>")
				.replace("<Property Name=\"ProductID\" Type=\"Edm.Int32\"/>", "<Property Name=\"ProductID\" Type=\"Edm.Int32\"/><NavigationProperty Name=\"Product\" Type=\"Shop.Products\"/>")
				.replace("<EntityContainer", "<ComplexType Name=\"Extra\" OpenType=\"true\"/><EntityContainer");
		try (Connection c = open("NavigationPropertiesAsViews=true;"); Statement s = c.createStatement()) {
			assertEquals(List.of("Orders_OrderID", "ID", "Extra", "Name", "Price", "Orders_ProductID"),
					DriverConnections.rows(s.executeQuery("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Orders_Product'")));
		}
	}

	@Test
	void anEntitySetWhoseChangeTrackingRecordSaysSupportedOffersTheDeltaColumns() throws Exception {
		metadata = METADATA.replace("<EntitySet Name=\"Products\" EntityType=\"Shop.Products\"/>", "<EntitySet Name=\"Products\" EntityType=\"Shop.Products\">"
				+ "<Annotation Term=\"Org.OData.Capabilities.V1.ChangeTracking\"><Record><PropertyValue Property=\"Supported\" Bool=\"true\"/></Record></Annotation></EntitySet>");
		try (Connection c = open("")) {
			assertEquals(List.of("Etag", "DeltaToken", "NextDeltaToken", "DeltaIsDeleted", "ID", "Name", "Price"),
					columns(c.getMetaData().getColumns(null, null, "Products", null), "COLUMN_NAME"));
		}
	}
}
