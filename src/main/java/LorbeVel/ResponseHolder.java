package LorbeVel;

/**
 * Stand-in: the response of a web request a connector answers (see ConnectionMapEntry).
 */
interface ResponseHolder {
	void sendError(int status, String message) throws Exception;
}
