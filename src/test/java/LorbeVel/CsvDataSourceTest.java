package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvDataSourceTest {

	@Test
	void createTableOnAnExistingFileFailsOnlyWithoutIfNotExists(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("t.csv");
		Files.writeString(file, "a\r\n1\r\n");
		CsvDataSource csv = new CsvDataSource(null);
		csv.setOptions(new HashtableConfiguration(new Hashtable<String, String>(), null));
		csv.setFileName(file.toString());
		csv.open();
		csv.execute(csv.createStatement(new QueryRef(Sql.parse("CREATE TABLE IF NOT EXISTS t (a VARCHAR(10))"), AbstractStatement.QUERY)), null, 0);
		assertThrows(HttpException.class, () -> csv.execute(csv.createStatement(new QueryRef(Sql.parse("CREATE TABLE t (a VARCHAR(10))"), AbstractStatement.QUERY)), null, 0));
		csv.close();
		assertEquals("a\r\n1\r\n", Files.readString(file));
	}
}
