package LorbeVel;

import java.sql.SQLException;

/**
 * Makes the SQLException a JDBC caller gets for an HTTP error of the service.
 */
public interface SqlExceptionProvider {
	SQLException create(HttpErrorException httpException);
}
