package LorbeVel;

import java.sql.SQLException;

/**
 * Carries a SQLException through code that may only throw unchecked exceptions; SqlErrors gives
 * the carried exception back to the JDBC caller as it was.
 */
public class SqlErrorWrapper extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final SQLException sqlException;

	public SqlErrorWrapper(SQLException sqlException) {
		super(sqlException == null ? null : sqlException.getMessage(), sqlException);
		this.sqlException = sqlException;
	}

	public SQLException getSqlException() {
		return this.sqlException;
	}
}
