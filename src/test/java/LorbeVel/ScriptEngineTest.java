package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The script engine as the schema scripts run in it (RequestProcessor sessions, .rsd/.rsb scripts,
 * the operations they call), against a loopback REST API. No licensed connection is made: the
 * session's connection is the settings object the operations read.
 */
class ScriptEngineTest {

	private HttpServer server;
	private String base;
	private final List<String> seen = new CopyOnWriteArrayList<>();
	private File dir;
	private final Connection2 connection = new Connection2();
	private final RequestProcessor processor = new RequestProcessor(connection, connection);

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String uri = ex.getRequestURI().toString();
			seen.add(ex.getRequestMethod() + " " + uri + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (uri.equals("/people"))
				reply(ex, 200, "application/json", "{\"people\":[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bo\"}],\"next\":\"" + base + "/people?page=2\"}");
			else if (uri.equals("/people?page=2"))
				reply(ex, 200, "application/json", "{\"people\":[{\"id\":3,\"name\":\"Cy\"}]}");
			else if (uri.equals("/orders.xml"))
				reply(ex, 200, "application/xml", "<orders><order><id>7</id><total>9.5</total></order><order><id>8</id><total>3</total></order></orders>");
			else if (uri.equals("/broken.xml"))
				reply(ex, 200, "application/xml", "<result><error>Quota exceeded</error></result>");
			else
				reply(ex, 201, "application/json", "{}");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		dir = Files.createTempDirectory("schemas").toFile();
		connection.setProperty("Location", dir.getPath());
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

	private File script(String name, String body) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\">" + body + "</api:script>");
		return f;
	}

	/** Runs the script in a session of its own with the given inputs; the rows it pushes. */
	private List<ConnectionProperties> run(File script, Hashtable<String, Object> inputs) throws Exception {
		BatchCollector rows = new BatchCollector();
		ConfigSession session = processor.openSession(CallContext.ofArgument(script.getPath(), inputs), rows);
		processor.runScript(session, processor.findNode(script.getPath()));
		return rows.drain();
	}

	/** The rows of one page: the JSON reader run with the URL paging of the config, as the JSON table operation joins them. */
	private List<ConnectionProperties> page(String nextPage) throws Exception {
		Hashtable<String, Object> inputs = new Hashtable<>();
		if (nextPage != null)
			inputs.put("rows@next", nextPage);
		BatchCollector rows = new BatchCollector();
		ConfigSession session = processor.openSession(CallContext.ofArgument("people", inputs), rows);
		Parameters config = session.getRootConfig();
		config.set("uri", base + "/people");
		config.set("repeatelement", "/json/people");
		config.set("pageurlpath", "/json/next");
		new PagingHandler(config, (Sql) null).applyPagingParams(config, session, false);
		session.addItemWith(new ResultDataHandler(), config, rows);
		return rows.drain();
	}

	@Test
	void jsonRowsAcrossTwoPages() throws Exception {
		List<ConnectionProperties> first = page(null);
		// the link to the next page comes with the last row of the page
		String next = first.get(first.size() - 1).get("rows@next");
		assertEquals(base + "/people?page=2", next);
		List<ConnectionProperties> second = page(next);
		assertTrue(StringUtils.isEmpty(second.get(second.size() - 1).get("rows@next")));
		List<String> read = new ArrayList<>();
		for (List<ConnectionProperties> rows : List.of(first, second))
			for (ConnectionProperties row : rows)
				if (row.get("id") != null)
					read.add(row.get("id") + "=" + row.get("name"));
		assertEquals(List.of("1=Ann", "2=Bo", "3=Cy"), read);
		assertEquals(List.of("GET /people ", "GET /people?page=2 "), seen);
	}

	@Test
	void anOffsetPagedInTheBodyIsAddedToAnEmptyJsonObject() throws Exception {
		ConfigSession session = processor.openSession(CallContext.ofArgument("people", new Hashtable<>()), new BatchCollector());
		Parameters config = session.getRootConfig();
		config.set("data", "{}");
		config.set("ContentType", "application/json");
		config.set("pageoffsetparam", "/offset");
		config.set("pagesize", "10");
		new PagingHandler(config, (Sql) null).applyPagingParams(config, session, false);
		assertEquals("{\"offset\":0}", config.get("data"));
	}

	@Test
	void jsonProviderDiscoversTheColumnsOfAResponse() throws Exception {
		File people = script("people.rsd", "<api:set attr=\"uri\" value=\"" + base + "/people?page=2\"/>"
				+ "<api:set attr=\"jsonpath\" value=\"$.people\"/>"
				+ "<api:call op=\"jsonproviderGet\"><api:push/></api:call>");
		List<String> columns = new ArrayList<>();
		for (ConnectionProperties column : run(people, new Hashtable<>()))
			columns.add(column.get("ColumnName") + " " + column.get("DataTypeName") + " " + column.get("other:xPath"));
		columns.sort(null);
		assertEquals(List.of("id integer /json/people/id", "name string /json/people/name"), columns);
	}

	@Test
	void xmlRowsFromATableScript() throws Exception {
		File orders = script("orders.rsd", "<api:set attr=\"uri\" value=\"" + base + "/orders.xml\"/>"
				+ "<api:set attr=\"repeatelement\" value=\"/orders/order\"/>"
				+ "<api:call op=\"xmlproviderGet\"><api:push/></api:call>");
		List<String> read = new ArrayList<>();
		for (ConnectionProperties row : run(orders, new Hashtable<>()))
			if (row.get("id") != null)
				read.add(row.get("id") + "=" + row.get("total"));
		assertTrue(read.containsAll(List.of("7=9.5", "8=3")), read.toString());
	}

	@Test
	void insertAndProcedureScriptsPostTheValuesGiven() throws Exception {
		File insert = script("people.rsd", "<api:script method=\"POST\">"
				+ "<api:set attr=\"in.url\" value=\"" + base + "/people/new\"/>"
				+ "<api:set attr=\"in.contenttype\" value=\"application/json\"/>"
				+ "<api:set attr=\"in.postdata\" value=\"{&quot;name&quot;:&quot;[_input.name]&quot;}\"/>"
				+ "<api:call op=\"httpPost\" in=\"in\"/></api:script>");
		Hashtable<String, Object> row = new Hashtable<>();
		row.put("name", "Dee");
		run(insert, row);

		File proc = script("Archive.rsb", "<api:info title=\"Archive\"><input name=\"Id\" required=\"true\"/></api:info>"
				+ "<api:set attr=\"in.url\" value=\"" + base + "/people/archive\"/>"
				+ "<api:set attr=\"in.paramname#\" value=\"id\"/><api:set attr=\"in.paramvalue#\" value=\"[_input.Id]\"/>"
				+ "<api:call op=\"httpPost\" in=\"in\"/>");
		Hashtable<String, Object> args = new Hashtable<>();
		args.put("Id", "42");
		ConfigSession session = processor.openSession(CallContext.ofArgument(proc.getPath(), new Hashtable<>()), new BatchCollector());
		processor.processNode(session, processor.findNode(proc.getPath()), args);

		assertEquals(List.of("POST /people/new {\"name\":\"Dee\"}", "POST /people/archive id=42"), seen);
	}

	@Test
	void anErrorRaisedInAScriptIsTheEnginesError() throws Exception {
		File broken = script("broken.rsd", "<api:set attr=\"uri\" value=\"" + base + "/broken.xml\"/>"
				+ "<api:set attr=\"repeatelement\" value=\"/result\"/>"
				+ "<api:set attr=\"errormsgxpath\" value=\"/result/error\"/>"
				+ "<api:call op=\"xmlproviderGet\"><api:push/></api:call>");
		ODataException e = assertThrows(ODataException.class, () -> run(broken, new Hashtable<>()));
		assertTrue(e.getMessage().contains("Quota exceeded"), e.getMessage());
	}

	@Test
	void nameElementsOfAWildcardChildAreReadWithoutPathValues() throws Exception {
		BatchCollector rows = new BatchCollector();
		ConfigSession session = processor.openSession(CallContext.ofArgument("people", new Hashtable<>()), rows);
		JsonStreamReader reader = new JsonStreamReader(session);
		Hashtable<String, String> names = new Hashtable<>();
		names.put("/json/person/%", "field");
		reader.setNameElements(names);
		// The names of the record's children are read though no value of them is mapped.
		reader.parseSingle("{\"person\":{\"id\":1,\"name\":\"Ann\"}}", "/json/person");
		List<String> read = new ArrayList<>();
		for (ConnectionProperties row : rows.drain())
			read.add(String.valueOf(row.get("field")));
		assertEquals(List.of("id,name"), read);
	}

	@Test
	void aStreamedJsonTablePushesItsRowsThroughTheConfigurerGiven() throws Exception {
		ConfigSession session = processor.openSession(CallContext.ofArgument("people", new Hashtable<>()), new BatchCollector());
		ConnectionProperties config = (ConnectionProperties) session.getRootConfig();
		config.set("uri", base + "/people?page=2");
		config.set("repeatelement", "/json/people");
		JsonBaseTable table = new JsonBaseTable();
		table.streaming = true;
		BatchCollector rows = new BatchCollector();
		table.execute(session, new ResultMetadataAdapter(new ColumnSpec[] { new ColumnSpec("id", java.sql.Types.INTEGER), new ColumnSpec("name", java.sql.Types.VARCHAR) }), config, rows);
		List<String> read = new ArrayList<>();
		for (ConnectionProperties row : rows.drain())
			read.add(row.get("id") + "=" + row.get("name"));
		assertEquals(List.of("3=Cy"), read);
	}
}
