package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** A table script reads its rows from a local file: a plain one, one inside a zip or a tar.gz, an XML one, every one a wildcard matches; a missing one is refused. */
class LocalFileScriptTest {

	private static final String JSON = "[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]";
	private static final String INFO = "<attr name=\"id\" xs:type=\"int\"/><attr name=\"name\" xs:type=\"string\"/></api:info>";

	private static void script(Path dir, String table, String uri, String op, String setting) throws Exception {
		Files.writeString(dir.resolve(table + ".rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"" + table + "\">" + INFO
				+ "<api:set attr=\"in.uri\" value=\"" + uri + "\"/>" + setting
				+ "<api:script method=\"GET\"><api:call op=\"" + op + "\" in=\"in\"><api:push/></api:call></api:script></api:script>");
	}

	private static void json(Path dir, String table, String uri) throws Exception {
		script(dir, table, uri, "apisadoExecuteJSONGet", "<api:set attr=\"in.jsonpath\" value=\"$\"/>");
	}

	private static Connection open(HttpServer server, Path dir) {
		return DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";");
	}

	@Test
	void scriptsReadLocalFilesAndFilesInsideArchives(@TempDir Path dir) throws Exception {
		Path data = Files.createDirectories(dir.resolve("data"));
		Files.writeString(data.resolve("rows.json"), JSON);
		Files.writeString(data.resolve("rows.xml"), "<people><person><id>7</id><name>Xia</name></person><person><id>8</id><name>Yul</name></person></people>");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(data.resolve("data.zip")))) {
			zip.putNextEntry(new ZipEntry("sub/rows.json"));
			zip.write(JSON.getBytes());
		}
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
			TarArchiveEntry entry = new TarArchiveEntry("rows.json");
			entry.setSize(JSON.length());
			out.putArchiveEntry(entry);
			out.write(JSON.getBytes());
			out.closeArchiveEntry();
		}
		try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(data.resolve("data.tar.gz")))) {
			gz.write(tar.toByteArray());
		}
		json(dir, "plain", data.resolve("rows.json").toString());
		json(dir, "fileurl", "file://" + data.resolve("rows.json"));
		json(dir, "inzip", data.resolve("data.zip/sub/rows.json").toString());
		json(dir, "intgz", data.resolve("data.tar.gz/rows.json").toString());
		script(dir, "xmlfile", data.resolve("rows.xml").toString(), "xmlproviderGet", "<api:set attr=\"in.repeatelement\" value=\"/people/person\"/>");
		HttpServer server = DriverConnections.serve(ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		try (Connection connection = open(server, dir); Statement statement = connection.createStatement()) {
			for (String table : new String[] { "plain", "fileurl", "inzip", "intgz" })
				assertEquals(List.of("1|Ann", "2|Bob"), DriverConnections.rows(statement.executeQuery("SELECT id, name FROM " + table)), table);
			assertEquals(List.of("7|Xia", "8|Yul"), DriverConnections.rows(statement.executeQuery("SELECT id, name FROM xmlfile")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aWildcardReadsEveryMatchingFile(@TempDir Path dir) throws Exception {
		Path data = Files.createDirectories(dir.resolve("data"));
		Files.writeString(data.resolve("people-1.json"), "[{\"id\":1,\"name\":\"Ann\"}]");
		Files.writeString(data.resolve("people-2.json"), "[{\"id\":2,\"name\":\"Bob\"}]");
		Files.writeString(data.resolve("other.json"), "[{\"id\":3,\"name\":\"Cy\"}]");
		Files.writeString(data.resolve("p-1.xml"), "<people><person><id>7</id><name>Xia</name></person></people>");
		Files.writeString(data.resolve("p-2.xml"), "<people><person><id>8</id><name>Yul</name></person></people>");
		json(dir, "people", "file://" + data + "/people-*.json");
		script(dir, "xmlpeople", data + "/p-*.xml", "xmlproviderGet", "<api:set attr=\"in.repeatelement\" value=\"/people/person\"/>");
		HttpServer server = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, "[{\"id\":4,\"name\":\"" + ex.getRequestURI().getQuery() + "\"}]"));
		// a web URI's commas stay in it (only a local URI is split into files)
		json(dir, "web", DriverConnections.base(server) + "/people?fields=id,name");
		try (Connection connection = open(server, dir); Statement statement = connection.createStatement()) {
			assertEquals(List.of("1|Ann", "2|Bob"), DriverConnections.rows(statement.executeQuery("SELECT id, name FROM people ORDER BY id")));
			assertEquals(List.of("7|Xia", "8|Yul"), DriverConnections.rows(statement.executeQuery("SELECT id, name FROM xmlpeople ORDER BY id")));
			assertEquals(List.of("4|fields=id,name"), DriverConnections.rows(statement.executeQuery("SELECT id, name FROM web")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aMissingFileFolderOrArchiveIsRefused(@TempDir Path dir) throws Exception {
		Path data = Files.createDirectories(dir.resolve("data"));
		Files.writeString(data.resolve("rows.json"), JSON);
		json(dir, "nofile", data.resolve("none.json").toString());
		json(dir, "nofolder", data.resolve("none/rows.json").toString());
		json(dir, "throughafile", data.resolve("rows.json/rows.json").toString());
		json(dir, "noarchive", data.resolve("none.zip/rows.json").toString());
		HttpServer server = DriverConnections.serve(ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		try (Connection connection = open(server, dir); Statement statement = connection.createStatement()) {
			for (String table : new String[] { "nofile", "nofolder", "throughafile", "noarchive" }) {
				SQLException refused = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM " + table), table);
				assertTrue(refused.getMessage().startsWith("The specified data source '" + data), refused.getMessage());
			}
		} finally {
			server.stop(0);
		}
	}
}
