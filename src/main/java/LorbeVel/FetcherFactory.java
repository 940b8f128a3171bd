package LorbeVel;

/**
 * One way of running a query its source cannot run as written (QueryPushdown.translate tries them
 * in turn): it gives the fetcher of the rewritten query, or null when it does not apply.
 */
interface FetcherFactory {
	RowFetcher create(ServiceContext2 context) throws Exception;
}
