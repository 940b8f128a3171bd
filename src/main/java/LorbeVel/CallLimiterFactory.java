package LorbeVel;

public class CallLimiterFactory {

	/**
	 * Returns a counting limiter only when a limit above zero is set and enabled for this
	 * connection; otherwise no limit applies.
	 */
	public static CallLimiter createLimiter(Connection2 connection) throws ODataException {

		CallLimit apiCallLimitSettings = (CallLimit) connection.getProperty(ConnectionProperty2.APICallLimit);
		if(apiCallLimitSettings == null) {
			return new NoLimiter();
		}
		int numberOfCalls = apiCallLimitSettings.getLimit();
		if(numberOfCalls > 0 && apiCallLimitSettings.isEnabledFor(connection)) {
								
			return new LimitedQuotaCounter(connection.getConnectionId(), apiCallLimitSettings.getLimit(), apiCallLimitSettings.getPeriod());
		}
		return new NoLimiter();
	}
}
