package LorbeVel;

/**
 * A page provider whose items are objects built from the page (BufferedCursor binds each one to
 * its result) rather than the raw items next gives.
 */
interface ObjectPageProvider extends PageProvider {
	Object nextObject() throws Exception;
}
