package LorbeVel;

/**
 * Reads (populates) an object from a {@code ResultSet2}.
 */
class ResponseReader2 extends ResultSetReader {
	/**
	 * Reads the contents of persistenceResult into this object.
	 * 
	 * @param persistenceResult The result to read
	 * @throws Exception if there is an error reading the result
	 */
	@Override
	protected void read(ResultSet2 persistenceResult) throws Exception {
		// All of the work is delegated to readFields.
		readFields(persistenceResult);
	}
}
