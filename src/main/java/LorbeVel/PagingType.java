package LorbeVel;

/**
 * Ways a result source can be paged.
 */
public enum PagingType {

	NEXT_URL,

	TOKEN,

	CDATA_TOKEN,

	RABBIT_HOLE,

	LIMIT_OFFSET,

	CUSTOM,

	UNKNOWN,

	NULL,

}
