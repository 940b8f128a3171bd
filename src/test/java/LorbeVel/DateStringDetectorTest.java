package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class DateStringDetectorTest {

	@Test
	void recognisesDateShapesByLeadingNamesDigitsAndSeparators() {
		DateStringDetector us = new DateStringDetector(Locale.US);

		assertTrue(us.isDate("2024-03-05"));
		assertTrue(us.isDate("  March 5, 2024"));
		assertTrue(us.isDate("Tue, 05 Mar 2024"));
		assertTrue(us.isDate("20240305T101010"));
		assertTrue(us.isDate("12:30"));
		assertTrue(us.isDate("5/3/24"));

		assertFalse(us.isDate("20240305"));
		assertFalse(us.isDate("12345"));
		assertFalse(us.isDate("3.5"));
		assertFalse(us.isDate("hello"));
		assertFalse(us.isDate("   "));
	}

	@Test
	void quotedLiteralsOfTheLocaleLongDatePatternCountAsSeparators() {
		// Spanish long dates read "5 de marzo de 2024": the quoted 'de' follows the day
		assertTrue(new DateStringDetector(new Locale("es", "ES")).isDate("05 de marzo de 2024"));
		assertFalse(new DateStringDetector(Locale.US).isDate("05 de marzo de 2024"));
	}
}
