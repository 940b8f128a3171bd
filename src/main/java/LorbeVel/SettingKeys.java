package LorbeVel;

/**
 * Names of the server settings (GLOBAL variables) the MySQL protocol side reads when it describes
 * table columns.
 */
final class SettingKeys {
	/** The length, in characters, a column of unknown size is described with. */
	static final String LENGTH_KEY = "column_length";
	/** The same setting under its longer name. */
	static final String ALT_LENGTH_KEY = "default_column_length";

	private SettingKeys() {
	}
}
