package LorbeVel;

import java.util.TimeZone;

/**
 * Options of a data transfer (bulk insert, upsert, copy into a table): batching and transaction
 * sizes, value formats, backup and error handling, held in public fields and bit flags. Each
 * step that changes options works on a copy.
 */
public class Context2 implements Cloneable {
	/** Operation bits: 1 create, 2 insert, 4 delete. */
	public int operation;
	/** Behaviour bits tested by has(). */
	public int flags;
	/** Option bits tested by hasOption(). */
	public int optionFlags;
	/** Data handling bits: 2 truncate long text, 4 convert values, 8 skip bad rows. */
	public int dataFlags;
	/** Error handling bits: 1 report errors. */
	public int errorFlags;
	/** Non-zero when the target is backed up before it is changed. */
	public int backupMode;
	/** Operations (bits as in operation) backed up by renaming the table, or by copying its rows. */
	public int renameBackup;
	public int rowsBackup;
	/** Table modes allowed, permitted and required by the target (1 clone, 2 create). */
	public int allowedModes = 3;
	public int permittedModes = 3;
	public int requiredModes;
	public int transferMode;

	public boolean bulkEnabled;
	public boolean incrementalMode;
	public boolean caseSensitive;
	public boolean caseInsensitive = true;
	public boolean useTransaction;
	public boolean transactional;
	public boolean skipDuplicates;
	public boolean useLocalDateTime;
	public boolean useBatch = true;
	public boolean cacheEnabled = true;

	public int batchSize;
	public int transactionSize;
	public int queryTimeout;
	public int timeout;
	public int bytesPerChar = 1;
	public int maxRows = -1;
	public int firstRow = -1;
	public int fetchSize;
	public int columnMatching;
	public int logLevel;

	public String keyColumn;
	public String dateFormat;
	public String timeFormat;
	public String localeName;
	public String tempSuffix = "_tmp";
	public String options;
	public String sourceSchema;
	public String targetSchema;
	public String bulkCopyType;
	public String bulkCopyOptions;

	public TimeZone timeZone = TimeZone.getDefault();
	public TimeZone formatOptions = TimeZone.getDefault();
	public ProgressTracker progress;

	/**
	 * A copy that can be changed without changing these options.
	 */
	public Context2 copy() {
		try {
			return (Context2) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Options for a nested step: a copy that starts again at the first row.
	 */
	public Context2 createChild() {
		Context2 child = copy();
		child.firstRow = -1;
		return child;
	}

	public boolean hasOperation(int operation) {
		return (this.operation & operation) != 0;
	}

	public boolean has(int flag) {
		return (flags & flag) != 0;
	}

	public boolean hasOption(int option) {
		return (optionFlags & option) != 0;
	}

	public boolean hasDataFlag(int flag) {
		return (dataFlags & flag) != 0;
	}

	public boolean hasErrorFlag(int flag) {
		return (errorFlags & flag) != 0;
	}

	public boolean hasRenameBackup(int operation) {
		return (renameBackup & operation) != 0;
	}

	public boolean hasRowsBackup(int operation) {
		return (rowsBackup & operation) != 0;
	}

	public boolean allows(int mode) {
		return (allowedModes & mode) != 0;
	}

	public boolean permits(int mode) {
		return (permittedModes & mode) != 0;
	}

	public boolean requires(int mode) {
		return (requiredModes & mode) != 0;
	}
}
