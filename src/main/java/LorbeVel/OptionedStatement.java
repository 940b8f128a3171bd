package LorbeVel;

import java.util.Map;

/**
 * A statement that carries query options (OPTION (name value, ...)) for the engine that runs it.
 */
interface OptionedStatement {
	/** The options by name; empty when none are given. */
	Map<String, String> getOptions();
}
