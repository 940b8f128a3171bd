package LorbeVel;

import java.util.HashMap;
import java.util.Map;

/**
 * The error descriptions given to envelope element definitions, by syntax level (0 interchange).
 */
final class ElementErrors {
	private static final Map<Integer, Map<ElementDefinition, String>> DESCRIPTIONS = new HashMap<Integer, Map<ElementDefinition, String>>();

	private ElementErrors() {
	}

	static synchronized void add(int level, ElementDefinition element, String description) {
		Map<ElementDefinition, String> m = DESCRIPTIONS.get(level);
		if (m == null) {
			m = new HashMap<ElementDefinition, String>();
			DESCRIPTIONS.put(level, m);
		}
		m.put(element, description);
	}
}
