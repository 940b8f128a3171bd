package LorbeVel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named options (settings or rewrite rules such as FixUniqueAlias) to apply to a schema at once,
 * in the order they were set.
 */
class SchemaOptions {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public SchemaOptions set(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public Map<String, Object> values() {
		return values;
	}
}
