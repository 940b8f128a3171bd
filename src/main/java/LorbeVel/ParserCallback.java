package LorbeVel;

/**
 * Events of a streaming component: names, a chunk of data with its position, a column or record,
 * an index or status and flags.
 */
interface ParserCallback
{
	void onFlags(int code, boolean[] flags);

	void onIndex(int position);

	void onColumn(String name, int offset, int length, String section, boolean[] flags);

	void onNames(String[] names, boolean[] flags);

	void onBlob(byte[] data, String name, long position, int count);
}
