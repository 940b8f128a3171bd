package LorbeVel;

/**
 * Takes a query met while a statement tree is walked, with the data source and the execution
 * context of the place it was met.
 */
interface QueryProcessor {
	void process(AbstractDatabaseCatalog query, DataSource context, ProviderContext state) throws Exception;
}
