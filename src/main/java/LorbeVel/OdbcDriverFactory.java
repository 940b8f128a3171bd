package LorbeVel;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

// ----------- OdbcDriver -----------

class OdbcDriverFactory extends JdbcDriverFactory {

    /**
     * This factory is used by ODBC data sources through the JDBC-ODBC bridge driver class named
     * below.
     */
    @Override
    public String getDefaultClassName() {
        return "sun.jdbc.odbc.JdbcOdbcDriver";
    }

    @Override
    public String getQuoteFormat() {
        return "[%s]";
    }

    @Override
    public JdbcDriverFactory createInstance() {
        return new OdbcDriverFactory ();
    }
  
    @Override
    public Object convertValue (Object value, int dataType) throws SQLException {
        // Only Timestamp values are range-checked; any other type, including null, is returned
        // unchanged.
        if (value instanceof Timestamp) {
            // timestamps before 1753 are out of range: they become NULL or are rejected
            final int year = 1753;
            // clear() drops every field before the instant is set, so only the year of the given
            // millisecond value is compared.
            Calendar c = Calendar.getInstance (); c.clear ();
            c.setTimeInMillis (((Timestamp)value).getTime ());
            if (c.get (Calendar.YEAR) < year) {
                // Once the factory is initialized, an out-of-range timestamp is stored as NULL.
                // Before that point the same value raises ValueOutOfRangeException.
                if (isInitialized ()) {
                    // suppress erroneous values:
                    return null;
                }
                throw new InvalidValueException (ErrorMessage.format ("Value [{0}] does not fall within the expected range,", value.toString ()));
            }
        }
        return value;
    }

    @Override
    public boolean supportsNullableColumns () {
        return false;
    }

    @Override
    public boolean supportsSequences () {
        return true;
    }

    @Override
    public boolean supportsMerge () {
        return false;
    }

    @Override
    public String renderStatement (ExprParser query) throws Exception {
        // Statements are rendered with the SQL Server paging rules, using this factory's driver
        // info and dialect.
        return SqlServerDialect.buildPagedSql (query, getDriverInfo (), getDialect ());
    }

}
