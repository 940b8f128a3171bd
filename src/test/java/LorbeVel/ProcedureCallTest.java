package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A procedure called by name with named parameters (as the MySQL-protocol server and ExecSp call one) runs its script with them as inputs;
 * ExecSp runs in a Location folder that holds procedure scripts only.
 */
class ProcedureCallTest {

	@Test
	void theNamedParametersReachTheProceduresScript(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("Greet.rsb"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"Greet\">"
				+ "<input name=\"who\"/><attr name=\"text\"/></api:info>"
				+ "<api:set attr=\"out.text\" value=\"hello [_input.who]\"/><api:push item=\"out\"/></api:script>");
		Connection2 connection = new Connection2();
		connection.setProperty("Location", dir.toString());
		SysMetadataConnection source = new SysMetadataConnection(connection, null);
		connection.setAttribute(Connection3.class.getName(), source);
		ParamList params = new ParamList();
		params.add(new Param("who", "Ann"));
		ResultSet2 rows = new BackendConnection(source).callProcedure("Greet", params);
		assertEquals(true, rows.next());
		assertEquals("hello Ann", String.valueOf(rows.getValue(0)));
		// ExecSp in a query's FROM names the procedure and its arguments.
		StoredProcedureCall call = new StoredProcedureCall(connection);
		call.setQuery(new QueryRef(ExprParser.parse("SELECT * FROM ExecSp('Greet', @who = 'Bob')"), 1));
		rows = call.execute(0);
		assertEquals(true, rows.next());
		assertEquals("hello Bob", String.valueOf(rows.getValue(0)));
	}

	@Test
	void execSpRunsInALocationThatHoldsNoTableScript(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("Greet.rsb"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"Greet\">"
				+ "<input name=\"who\"/><attr name=\"text\"/></api:info>"
				+ "<api:set attr=\"out.text\" value=\"hello [_input.who]\"/><api:push item=\"out\"/></api:script>");
		// The folder is not taken for an API Server resource when it lists no table.
		try (Connection connection = DriverConnections.open("URL=http://127.0.0.1:1/;Location=" + dir + ";")) {
			assertEquals(List.of("hello Ann"), DriverConnections.rows(connection.createStatement().executeQuery("SELECT * FROM ExecSp('Greet', @who = 'Ann')")));
		}
	}
}
