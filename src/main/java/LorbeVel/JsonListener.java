package LorbeVel;

/**
 * Told by JsonBase of each element its reader goes through, by full path (as "/json/items/[1]/id").
 */
interface JsonListener {

	/** An element starts at the path. */
	void a(CharSequence path);

	/** The element at the path ends, with the text read for it. */
	void a(CharSequence path, String value);
}
