package LorbeVel;

import java.sql.ClientInfoStatus;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;

public class ConnectionPropertyChecker {
    protected ConnectionPropertyChecker() {
    }

    /**
     * Unknown names fail with SQLSTATE 08001 and REASON_UNKNOWN_PROPERTY recorded for that
     * property.
     */
    protected void validateProperty(HashSet set, String propName) throws SQLException {
        if (set.contains(propName) == false) {
            String message = MessageUtil.format(ErrorMessage.BUNDLE, "'{0}' is not a valid connection property.", new String[]{propName});
            Hashtable failureMap = new Hashtable();
            failureMap.put(propName, ClientInfoStatus.REASON_UNKNOWN_PROPERTY);

            throw new SQLClientInfoException(message, "08001", failureMap);
        }
    }
}
