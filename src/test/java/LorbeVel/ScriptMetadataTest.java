package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Through the driver's connection, over a Location folder and over a Profile archive: the procedure scripts are
 * listed with their inputs and result columns, and a table that no script describes is refused; a table script's
 * columns are nullable, read-only, auto-increment and generated alike in a result's metadata, in getColumns and in
 * sys_tablecolumns.
 */
class ScriptMetadataTest {

	private static final String GREET = "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"Greet\" desc=\"says hello\">"
			+ "<input name=\"who\"/><attr name=\"msg\" xs:type=\"string\"/></api:info>"
			+ "<api:set attr=\"o.msg\" value=\"hello [_input.who]\"/><api:push item=\"o\"/></api:script>";

	/** The connection properties of a Location folder holding the script, or (profile) of an archive holding it. */
	private static String holding(Path dir, String name, String script, boolean profile) throws Exception {
		if (!profile) {
			Files.writeString(dir.resolve(name), script);
			return "URL=http://127.0.0.1:9/;Location=" + dir + ";";
		}
		Path archive = dir.resolve("api.apip");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(script.getBytes());
		}
		return "Profile=" + archive + ";";
	}

	@Test
	void theProcedureScriptsAreListedWithTheirInputsAndResultColumns(@TempDir Path dir) throws Exception {
		for (boolean profile : new boolean[] { false, true }) {
			try (Connection connection = DriverConnections.open(holding(Files.createTempDirectory(dir, "p"), "Greet.rsb", GREET, profile))) {
				assertEquals(List.of("Greet|says hello"), DriverConnections.rows(connection.getMetaData().getProcedures(null, null, "%"))
						.stream().map(row -> row.split("\\|")[2] + "|" + row.split("\\|")[6]).toList());
				// who is an input (1), msg a result column (3), at ORDINAL_POSITION 1 and 2; TYPE_NAME is the SQL name, as getColumns gives it
				assertEquals(List.of("who|1|1|VARCHAR", "msg|3|2|VARCHAR"), DriverConnections.rows(connection.getMetaData().getProcedureColumns(null, null, "%", "%"))
						.stream().map(row -> row.split("\\|")[3] + "|" + row.split("\\|")[4] + "|" + row.split("\\|")[17] + "|" + row.split("\\|")[6]).toList());
			}
		}
	}

	@Test
	void aTableNoScriptDescribesIsRefused(@TempDir Path dir) throws Exception {
		String people = "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"people\"><attr name=\"id\"/></api:info></api:script>";
		for (boolean profile : new boolean[] { false, true }) {
			try (Connection connection = DriverConnections.open(holding(Files.createTempDirectory(dir, "p"), "people.rsd", people, profile))) {
				SQLException refused = assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("SELECT * FROM nosuchtable"));
				assertEquals("<nosuchtable> is not a valid table.", refused.getMessage());
			}
		}
	}

	@Test
	void aColumnsNullabilityIsTheSameInTheResultGetColumnsAndSysTableColumns(@TempDir Path dir) throws Exception {
		HttpServer server = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, "[{\"id\":1,\"name\":\"Ann\"}]"));
		Files.writeString(dir.resolve("people.rsd"), DriverConnections.tableScript("people",
				"<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/>", DriverConnections.base(server) + "/people"));
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			ResultSetMetaData result = connection.createStatement().executeQuery("SELECT id, name FROM people").getMetaData();
			ResultSet columns = connection.getMetaData().getColumns(null, null, "people", "name");
			columns.next();
			// the key column id has no nulls; name (no flag given) is nullable in the result and in getColumns
			assertEquals(List.of(ResultSetMetaData.columnNoNulls, ResultSetMetaData.columnNullable, ResultSetMetaData.columnNullable),
					List.of(result.isNullable(1), result.isNullable(2), columns.getInt("NULLABLE")));
			assertEquals(List.of("id|false", "name|true"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT ColumnName, IsNullable FROM sys_tablecolumns WHERE TableName = 'people'")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aColumnsReadOnlyAutoIncrementAndGeneratedFlagsAreTheDeclaredOnesInTheResultGetColumnsAndSysTableColumns(@TempDir Path dir) throws Exception {
		HttpServer server = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, "[{\"ro\":\"a\",\"ai\":1,\"gen\":\"b\"}]"));
		Files.writeString(dir.resolve("people.rsd"), DriverConnections.tableScript("people", "<attr name=\"ro\" xs:type=\"string\" IsReadOnly=\"true\"/>"
				+ "<attr name=\"ai\" xs:type=\"int\" IsAutoIncrement=\"true\"/><attr name=\"gen\" xs:type=\"string\" IsDBGenerated=\"true\"/>", DriverConnections.base(server) + "/people"));
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			ResultSetMetaData result = connection.createStatement().executeQuery("SELECT ro, ai, gen FROM people").getMetaData();
			assertEquals(List.of(true, false, false, true), List.of(result.isReadOnly(1), result.isAutoIncrement(1), result.isReadOnly(2), result.isAutoIncrement(2)));
			assertEquals(List.of("ro|NO|NO", "ai|YES|NO", "gen|NO|YES"), DriverConnections.rows(connection.getMetaData().getColumns(null, null, "people", "%"))
					.stream().map(row -> row.split("\\|")[3] + "|" + row.split("\\|")[22] + "|" + row.split("\\|")[23]).toList());
			assertEquals(List.of("ro|false|true|false", "ai|true|false|false", "gen|false|false|true"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT ColumnName, IsAutoIncrement, IsReadOnly, IsGeneratedColumn FROM sys_tablecolumns WHERE TableName = 'people'")));
		} finally {
			server.stop(0);
		}
	}
}
