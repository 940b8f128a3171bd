package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDateTime;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class LocalDateTimeParserTest {

	@Test
	void parsesWithCallerPatternsThenTheBuiltInListEvenAfterALengthCacheMiss() throws Exception {
		LocalDateTime expected = LocalDateTime.of(2024, 3, 5, 14, 7, 9);

		assertEquals(expected, LocalDateTimeParser.parse("2024-03-05T14:07:09", null, Locale.US));
		// same length as the value above, so the cached formatter fails and the list is searched again
		assertEquals(expected, LocalDateTimeParser.parse("2024/03/05 14:07:09", null, Locale.US));
		assertEquals(expected.withSecond(0), LocalDateTimeParser.parse("03/05/2024 14:07", null, Locale.US));
		assertEquals(expected, LocalDateTimeParser.parse("05|03|2024 14.07.09",
				new String[] { "UNIX", "dd|MM|yyyy HH.mm.ss" }, Locale.US));
		assertThrows(ProtocolException.class, () -> LocalDateTimeParser.parse("not a date", null, Locale.US));
	}

	@Test
	void formatTranslatesDotNetStyleLettersOutsideQuotes() {
		LocalDateTime value = LocalDateTime.of(2024, 3, 5, 14, 7, 9, 123_000_000);

		assertEquals("Tuesday at 14:07:09.123", LocalDateTimeParser.format(value, "dddd 'at' HH:mm:ss.fff"));
		assertEquals("Tue 05 02:07 PM", LocalDateTimeParser.format(value, "ddd dd hh:mm t"));
	}
}
