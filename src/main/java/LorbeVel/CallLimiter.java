package LorbeVel;

/**
 * Counts the API calls a connection makes against its quota. Each request counts itself with
 * increment; flush records the counted calls and fails once the quota is used up.
 */
interface CallLimiter {

	void increment();

	void flush() throws ODataException;
}
