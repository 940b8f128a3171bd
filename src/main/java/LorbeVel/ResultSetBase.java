package LorbeVel;

/**
 * Base of the engine's result sets: the connection settings they read with, the logger they
 * report conversion problems to, the column specifications of the result and one value converter
 * per column, built once the columns are mapped.
 */
public abstract class ResultSetBase implements ResultSet2 {
	protected SettingsProvider2 settings;

	protected Logger2 logger;

	protected ColumnSpec[] columnSpecs;

	protected ValueConverter[] readers;

	/** Conversion errors name only the column, without the value and the original exception. */
	protected boolean compactErrors;

	protected boolean closed;

	protected ResultSetBase(SettingsProvider2 settings, Logger2 logger) {
		this.settings = settings;
		this.logger = logger;
	}

	@Override
	public ColumnSpec[] getColumns() throws Exception {
		return this.columnSpecs == null ? new ColumnSpec[0] : this.columnSpecs;
	}

	/** The 0-based index of the current row; -1 before the first row. */
	public abstract int getRowIndex() throws Exception;

	/**
	 * Called once the columns are mapped: gives every column the connection's output converter,
	 * or the default converter when there are no settings.
	 */
	protected void onPrepared() throws Exception {
		int length = this.columnSpecs == null ? 0 : this.columnSpecs.length;
		ValueConverter converter = this.settings == null ? null : this.settings.getOutputConverters();
		if (converter == null) {
			converter = new DefaultValueConverter();
		}
		this.readers = new ValueConverter[length];
		for (int i = 0; i < length; i++) {
			this.readers[i] = converter;
		}
	}

	/**
	 * Whether a value that fails to convert to the given type is read as null instead of failing;
	 * the engine's results fail, subclasses reading loosely typed sources may allow it.
	 */
	protected boolean isNullOnError(int type) {
		return false;
	}

	@Override
	public void close() throws Exception {
		this.closed = true;
		this.columnSpecs = null;
		this.readers = null;
	}
}
