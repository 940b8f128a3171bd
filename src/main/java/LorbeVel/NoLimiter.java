package LorbeVel;

/**
 * The limiter of a connection with no API call limit: it counts nothing and never fails.
 */
class NoLimiter implements CallLimiter {

	@Override
	public void increment() {
	}

	@Override
	public void flush() throws ODataException {
	}
}
