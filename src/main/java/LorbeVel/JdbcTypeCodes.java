package LorbeVel;

/**
 * Type codes sorted in precedence order.
 */
public final class JdbcTypeCodes
{
  /**
   * Lower index means higher precedence. The codes 5000 to 5003 and 66647 are listed as given,
   * with no meaning attached here.
   */
  private static final int[] TYPE_CODES = {	java.sql.Types.DATE,
                                                java.sql.Types.TIME,
                                                java.sql.Types.DOUBLE,
                                                java.sql.Types.FLOAT,
                                                java.sql.Types.DECIMAL,
                                                java.sql.Types.NUMERIC,
                                                5003,
                                                java.sql.Types.BIGINT,
                                                5002,
                                                java.sql.Types.INTEGER,
                                                5001,
                                                java.sql.Types.SMALLINT,
                                                5000,
                                                java.sql.Types.TINYINT,
                                                java.sql.Types.BOOLEAN,
                                                java.sql.Types.VARCHAR,
                                                java.sql.Types.TIMESTAMP,
                                                java.sql.Types.BLOB,
                                                java.sql.Types.LONGVARBINARY,
                                                java.sql.Types.VARBINARY,
                                                java.sql.Types.BINARY,
                                                66647
                                              };

/**
 * compares two java.sql.types, true if first is later in precedence
 * than the second
 */
  public static boolean resolveTypeOrder(int type1, int type2)
  {
    // Returns true only when type2 appears before type1 in the table. Equal types, or a type1 that
    // is not listed, give false. A type2 that is not listed gives false as well.
    int type;

    for (int i = 0; i < JdbcTypeCodes.TYPE_CODES.length; i++)
    {
      type = JdbcTypeCodes.TYPE_CODES[i];

      if (type == type1)
        return false;
      else if (type == type2)
        return true;
    }
    return false;
  }
}
