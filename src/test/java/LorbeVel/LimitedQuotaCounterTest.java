package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LimitedQuotaCounterTest {

	@Test
	void countsCallsInTheFileAndRefusesOnceTheDailyLimitIsUsed(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("limit.txt");
		LimitedQuotaCounter counter = new LimitedQuotaCounter(file.toString(), 2, Period.DAY);
		counter.increment();
		counter.increment();
		counter.flush();
		assertTrue(Files.readString(file, StandardCharsets.UTF_8).endsWith("\n2"));

		counter.increment();
		ODataException e = assertThrows(ODataException.class, counter::flush);
		assertTrue(e.getMessage().contains("Query limit exceeded"), e.getMessage());
	}

	@Test
	void aCountFromAnEarlierPeriodStartsOver(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("limit.txt");
		Files.writeString(file, "2000-01-03\n7", StandardCharsets.UTF_8);
		LimitedQuotaCounter counter = new LimitedQuotaCounter(file.toString(), 5, Period.MONTH);
		counter.increment();
		counter.flush();
		String[] lines = Files.readString(file, StandardCharsets.UTF_8).split("\n");
		assertEquals("1", lines[1]);
		assertTrue(!lines[0].equals("2000-01-03"));
	}
}
