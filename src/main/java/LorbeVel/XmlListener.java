package LorbeVel;

/**
 * Told by an XmlWriter3 of the errors it meets, by number and message.
 */
interface XmlListener {

	void logCode(int code, String message);
}
