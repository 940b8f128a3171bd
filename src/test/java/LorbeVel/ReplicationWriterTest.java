package LorbeVel;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ReplicationWriterTest {

	static final String URL = "jdbc:postgresql://127.0.0.1:55432/postgres?user=test";

	private static ResultSetCursor source(Object[]... rows) {
		ResultSetCursor rs = new ResultSetCursor(new ColumnSpec[] { new ColumnSpec(-1, "", "", "", "", "id", null, Types.INTEGER, 10, 0, 0, false, false, false, true, true, true, false, null, null, null), new ColumnSpec("name", Types.VARCHAR, 50) }, null);
		for (Object[] row : rows) rs.addRow(row);
		return rs;
	}

	@Test
	void replicatesIntoPostgres() throws Exception {
		Hashtable<String, String> props = new Hashtable<>();
		props.put("connectionstring", URL);
		ProtocolContext target = new ConnectionPool(null).getConnection("org.postgresql.Driver", props);
		AbstractRealDbDataAccess access = (AbstractRealDbDataAccess) target;
		try (Connection c = DriverManager.getConnection(URL)) { c.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public"); }
		new TransactionHandle(access).createTable(Expression.builder("accounts").build(), source().getColumns(), new Context2());
		Context2 ctx = new Context2();
		ctx.operation = 2;
		Expression table = Expression.builder("accounts").build();
		IntArrayBuilder r = access.create(source(new Object[] { 1, "a" }, new Object[] { 2, "b" }), table, ctx);
		System.out.println("first " + r.length + " " + r.error);
		ctx.incrementalMode = true;
		r = access.create(source(new Object[] { 2, "B" }, new Object[] { 3, "c" }), table, ctx);
		System.out.println("second " + r.length + " " + r.error);
		try (Connection c = DriverManager.getConnection(URL); ResultSet rs = c.createStatement().executeQuery("SELECT id, name FROM accounts ORDER BY id")) {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) sb.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
			assertEquals("1a 2B 3c ", sb.toString());
		}
	}
}
