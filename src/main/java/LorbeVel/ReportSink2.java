package LorbeVel;

/**
 * Receives report output.
 */
public interface ReportSink2
{
	/**
	 * Each method receives one kind of report output.
	 */
	public void onMessage (String message);

	public void onCode (int code, String status);

	public void onListing (String wildcard, String className, String keyName,
			String[] values);

	public void onNamed (String parameter, String value, String name);

	public void onDetail (String parameter, String defaultValue, String range,
			String description);

	public void onIndexed (String className, String value, int index);

	public void onFlags (long description, int defaultValue, int range,
			boolean[] list);
}
