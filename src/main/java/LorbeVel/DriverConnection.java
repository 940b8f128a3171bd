package LorbeVel;

/**
 * The connection a JDBC driver object works on; the statements, result sets and metadata the
 * driver API creates are bound to it.
 */
public class DriverConnection extends Connection2 {
	public DriverConnection() {
	}
}
