package LorbeVel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * An error of the driver with a vendor code and SQL state, as JDBC callers get it. One made from an HTTP failure also exposes the service's error records: their
 * sources (error categories), codes and properties.
 */
public class DriverException extends SQLException {
	private static final long serialVersionUID = 1L;

	private final HttpException httpError;

	public DriverException() {
		this(0, null);
	}

	public DriverException(int code, String message) {
		super(message, "HY000", code);
		this.httpError = null;
	}

	/** The error of an HTTP failure: its status is the vendor code, its category gives the SQL state. */
	public DriverException(HttpException error) {
		super(error == null ? null : error.getMessage(),
				error == null || error.getCategory() == null ? "HY000" : error.getCategory().getSqlState(),
				error == null ? 0 : error.getStatus(), error);
		this.httpError = error;
	}

	/** Same as getSQLState. */
	public String getSqlState() {
		return getSQLState();
	}

	/** The error as the SQLException a JDBC caller gets: this one. */
	public SQLException toSQLException() {
		return this;
	}

	/** The error records of the HTTP failure; none for other errors. */
	private List<DataSourceException> records() {
		return this.httpError == null ? new ArrayList<DataSourceException>() : this.httpError.getErrors();
	}

	private static boolean fromSource(ErrorBuilder record, String source) {
		return record.getCategory() != null && record.getCategory().getMessage().equalsIgnoreCase(source);
	}

	/** Whether a record comes from the given source (the name of its error category). */
	public boolean containsErrorSource(String source) {
		for (ErrorBuilder record : records()) {
			if (fromSource(record, source)) {
				return true;
			}
		}
		return false;
	}

	/** The code of the first record from the given source, or -1 when there is none. */
	public int getErrorCodeFromSource(String source) {
		for (ErrorBuilder record : records()) {
			if (fromSource(record, source)) {
				return record.getCode();
			}
		}
		return -1;
	}

	public boolean containsErrorCode(int code) {
		for (ErrorBuilder record : records()) {
			if (record.getCode() == code) {
				return true;
			}
		}
		return false;
	}

	/** The first value of the property among the records, or null. */
	public String findErrorProperty(String property) {
		for (ErrorBuilder record : records()) {
			String value = record.getProperty(property);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/** One line per record: its source, code and message. */
	public String formatErrorRecords() {
		StringBuilder text = new StringBuilder();
		for (ErrorBuilder record : records()) {
			if (text.length() > 0) {
				text.append(System.lineSeparator());
			}
			text.append('[').append(record.getCategory() == null ? "" : record.getCategory().getMessage()).append("] ")
					.append(record.getCode()).append(": ").append(record.getMessage());
		}
		return text.toString();
	}

	/** Hands every record to the visitor, a Consumer of the records. */
	@SuppressWarnings("unchecked")
	public void visit(Object visitor) throws Exception {
		if (!(visitor instanceof Consumer)) {
			throw new IllegalArgumentException("The visitor must accept the error records.");
		}
		for (ErrorBuilder record : records()) {
			((Consumer<Object>) visitor).accept(record);
		}
	}

	/** The HTTP failure this error was made from, or null. */
	public HttpErrorException unwrap() {
		if (this.httpError == null || this.httpError instanceof HttpErrorException) {
			return (HttpErrorException) this.httpError;
		}
		return new HttpErrorException(this.httpError.getError(), this.httpError);
	}
}
