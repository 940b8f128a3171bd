package LorbeVel;

/**
 * Receiver of metadata changes; isCancelled lets a producer stop early.
 */
interface MetadataSink {

	boolean isCancelled();

	String getBranch();

	void logMessage(int level, String message);

	/**
	 * The catalog, column, node, element and record arguments recur across the entry methods and
	 * should be passed in the same order.
	 */
	void addCatalogEntry(String catalog, int column, String node, String elementName, String record);

	void addIndexEntry(String schema, int entityId, String columnId, String version, String updateTime,
			String creationTime);

	void addProcedureArgs(String catalog, int column, String node, String elementName, String record, String[] args);

	void addLobEntry(String catalog, int column, String node, String elementName, String record, long bufferSize,
			int delimiterType, byte[] payload, boolean[] flags);

	void removeEntry(String catalog, int column, String node, String elementName, String record);

	void setResult(String payload, ColumnDescriptor node);

	void removeIndexEntry(String catalog, int column, String node, String elementName, String record, String version);

	void updateIndexEntry(String source, int column, String node, String elementName, String record, String payload);

	void updateEntry(String omd, int rowCount, String schema, String name, String type);

	void dropEntry(String elementName, int elementType, String elementSchema, String elementOwner, String location);

	void removeKey(String catalog, int column, String node, String elementName);

	void updateKey(String connectionUri, int monthNo, String year, String monthName);

	void addForeignKey(String catalog, int column, String node, String elementName, String record);

	void updateForeignKey(String catalog, int column, String node, String elementName, String record, String version);

	void addPrivilege(String catalog, int column, String node, String elementName, String record);

}
