package LorbeVel;

/**
 * Builds the namespace declarations of the schema fragments that describe an operation's inputs
 * and outputs.
 */
class ScriptSchema {

	private static final String BASE = "http://www.vendor.example/ns?";

	/** The declaration of the namespace of an operation group, e.g. "http". */
	static String namespace(String name) {
		return "<ns prefix='" + name + "' name='" + BASE + name + "/' />";
	}

	/** The declaration of a namespace within a group, e.g. the "header" values of "http". */
	static String subNamespace(String name, String sub) {
		return "<ns prefix='" + sub + "' name='" + BASE + name + "/" + sub + "/' />";
	}
}
