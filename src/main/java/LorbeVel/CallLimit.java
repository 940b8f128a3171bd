package LorbeVel;

/**
 * A provider's API call limit (the APICallLimit option): how many calls are allowed in each period.
 */
class CallLimit {

	private final int limit;
	private final Period period;

	CallLimit(int limit, Period period) {
		this.limit = limit;
		this.period = period;
	}

	int getLimit() {
		return limit;
	}

	Period getPeriod() {
		return period;
	}

	/**
	 * The calls are counted in the file the connection id names, so a connection without one is
	 * not limited.
	 */
	boolean isEnabledFor(Connection2 connection) {
		return !StringUtils.isEmpty(connection.getConnectionId());
	}
}
