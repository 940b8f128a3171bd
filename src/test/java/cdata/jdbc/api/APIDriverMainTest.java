package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * One test per command-line job that ends by itself, reading what APIDriverMain prints.
 */
class APIDriverMainTest {

	private static String run(String input, String... args) {
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		try {
			APIDriverMain.main(args);
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		return buffer.toString();
	}

	@Test
	void hostnamePrintsNodeId() {
		String out = run("", "-hostname");
		assertTrue(Pattern.compile("Hostname: .*\tNodeId: [0-9A-Z]{8}").matcher(out).find(), out);
	}

	@Test
	void infoPrintsProductSettings() {
		String out = run("", "-info");
		assertTrue(out.contains("SKU: FARNV"), out);
		assertTrue(out.contains("Help URL: https://"), out);
	}

	@Test
	void versionPrintsBuild() {
		assertTrue(run("", "-version").contains("(Build: 26.0.9770.0)"));
	}

	@Test
	void licenseInfoShowsNoLicense() {
		assertTrue(run("", "-licenseinfo").contains("License: NOT LICENSED"));
	}

	@Test
	void activateAsksAndEndsInTheServersRefusal() {
		String out = run("Jane Doe\njane@example.com\nTRIAL\n\n", "-activate");
		assertTrue(out.contains("Product Key: "), out);
		assertTrue(out.contains("Error downloading license"), out);
		assertTrue(out.contains("a=itrial"), out);
		assertFalse(new File("target/classes/LorbeVel/exampleco.jdbc.api.lic").exists());
	}

	@Test
	void noArgumentsOpenTheMenu() {
		String out = run("5\n0\n");
		assertTrue(out.contains("0. Exit"), out);
		assertTrue(out.contains("(Build: 26.0.9770.0)"), out);
	}
}
