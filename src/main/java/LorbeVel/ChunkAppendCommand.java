package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Appends a chunk of data to a parameter value of a prepared statement, so one value can arrive in
 * several requests.
 */
final class ChunkAppendCommand extends DatabaseRouter {

	private final EntryTable entryTable;

	public ChunkAppendCommand(TaskContext taskContext,
			MessageLogger2 messageLogger,
			EntryTable entryTable) {
		super(taskContext, messageLogger);
		this.entryTable = entryTable;
	}

	@Override
	public CommandResult handle(Command request) throws Exception {
		connection.log(2,
				database.getSessionId(),
				Command.commandName(request.getCommand())
				+ " "
				+ request.getId());

		QueryEntry entry = entryTable.getEntry(request.getId());

		if ( entry == null )
			throw ErrorFactory2.wrap(new DataSourceException(
					ResourceText.translate("No prepared SQL statement.")));

		// Append the received bytes to the value already stored at the index
		int index = request.getParameterId();
		byte[] bytes = request.getData();
		// A bad index or missing data is ignored but still acknowledged. The bound is
		// filterColumns, so filterValues must be at least as long.
		if (index > -1 && index < entry.filterColumns.length && bytes != null) {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			try {
				// The stored value must be a byte array or null. New bytes go after the old ones:
				// [1,2] then [3] gives [1,2,3].
				byte [] existingBytes = (byte[])entry.filterValues[index];
				if (existingBytes != null)
					ostream.write(existingBytes);

				ostream.write(bytes);
				entry.filterValues[index] = ostream.toByteArray();
			} finally {
				try {
					ostream.close();
				} catch (IOException ioex) {
					// Ignore
				}
			}


		}

		return new AckResult();
	}
}
