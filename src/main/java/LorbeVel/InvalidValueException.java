package LorbeVel;

import java.sql.SQLException;

/**
 * A value a driver cannot store, such as a date outside the server's range.
 */
class InvalidValueException extends SQLException {
	public InvalidValueException(String message) {
		super(message);
	}
}
