package LorbeVel;

import java.sql.SQLException;
import java.sql.SQLNonTransientException;

/**
 * Reports this driver error as SQLNonTransientException, marking it as not fixed by retrying.
 */
public class NonTransientSqlError extends DriverException {
   @Override
   public SQLException toSQLException() {
      return new SQLNonTransientException(this.getMessage(), this.getSqlState(), this.getCause());
   }
}
