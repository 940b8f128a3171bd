package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonPathTokenizerTest {

	@Test
	void splitsStepsKeepsIndexesAndQuotedNamesWhole() {
		JsonPathTokenizer tokenizer = new JsonPathTokenizer();
		tokenizer.setPath("$.items[0]['first.name']..id");
		List<String> tokens = new ArrayList<>();
		while (tokenizer.hasNext())
			tokens.add(tokenizer.next());
		assertEquals(List.of("$", "items", "[0]", "first.name", "..", "id"), tokens);
	}

	@Test
	void tellsJsonPathsFromXPaths() {
		assertTrue(JsonPathTokenizer.isJsonPath("$"));
		assertTrue(JsonPathTokenizer.isJsonPath("data.items"));
		assertTrue(JsonPathTokenizer.isJsonPath("x['a']"));
		assertFalse(JsonPathTokenizer.isJsonPath("/feed/entry"));
		assertFalse(JsonPathTokenizer.isJsonPath("../entry"));
		assertFalse(JsonPathTokenizer.isJsonPath(""));
	}
}
