package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConnectionStringBuilderTest {

	private static Map<String, String> build(String connectionString) throws Exception {
		Map<String, String> result = new HashMap<>();
		for (String pair : ConnectionStringBuilder.buildConnectionString(connectionString).split(";")) {
			int eq = pair.indexOf('=');
			result.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return result;
	}

	@Test
	void givenPropertiesOverrideTheCatalogDefaultsAndEmptyOnesAreLeftOut() throws Exception {
		Map<String, String> props = build(" Logfile = /var/log/api.log ;VERBOSITY=3;; Other = 'a''b, \"c\"' ");

		assertEquals("/var/log/api.log", props.get("logfile"));
		assertEquals("3", props.get("verbosity"));
		assertEquals("a'b, \"c\"", props.get("other"));
		assertEquals("60", props.get("timeout"));
		assertEquals("Basic", props.get("authscheme"));
		assertFalse(props.containsKey("password"));
	}

	@Test
	void anIllFormedConnectionStringIsRefused() {
		Exception noEquals = assertThrows(ODataException.class,
				() -> ConnectionStringBuilder.buildConnectionString("Verbosity=3;Logfile"));
		assertEquals("Invalid connection string format near 'Logfile'.", noEquals.getMessage());

		Exception openQuote = assertThrows(ODataException.class,
				() -> ConnectionStringBuilder.buildConnectionString("URL='http://127.0.0.1/x;Verbosity=3"));
		assertEquals("Invalid connection string format near 'URL'.", openQuote.getMessage());

		Exception noName = assertThrows(ODataException.class,
				() -> ConnectionStringBuilder.buildConnectionString("=3"));
		assertEquals("Invalid connection string format near '=3'.", noName.getMessage());
	}
}
