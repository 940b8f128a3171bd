package LorbeVel;

import java.sql.Types;

final class CacheTableDropper implements AuthUrlAware {

  // The internal connection object
  private Connection2 connection;

  // The error Logger4
  private Logger4 logger;
	
	@Override
	public String getAuthUrl() {
		// This class supplies no auth URL.
		return null;
	}

	@Override
	public void configure(ConfigSession config)
			throws ODataException {

		// A missing CacheType is treated the same as ALL; an unrecognized value drops nothing.
		String cacheType = config.getProperty("CacheType");

		connection = (Connection2) config.getObject("connection");
		logger = connection.getLogger();

		ProtocolContext conn;
		try {
			// Connection failures are reported as metadata errors; failures in individual drops or
			// deletes are only logged.
			conn = connection.getProtocolContext(false);
		} catch (Exception e) {
			throw ErrorFactory5.wrap(e, ErrorCategory.METADATA);
		}

		if (StringUtils.equalsIgnoreCase("ALL", cacheType) ||
		    StringUtils.isNullOrEmpty(cacheType)) {

			// Drop all tables
			dropTable(conn, "sys_tables");
			dropTable(conn, "sys_sps");
			dropTable(conn, "sys_tablecolumns");
			dropTable(conn, "sys_spparams");
		} else if (StringUtils.equalsIgnoreCase("TABLES", cacheType)) {

			// Drop tables
			dropTable(conn, "sys_tables");
		} else if (StringUtils.equalsIgnoreCase("PROCEDURES", cacheType)) {

			// Drop procuedres
			dropTable(conn, "sys_sps");
		} else if (StringUtils.equalsIgnoreCase("TABLECOLUMNS", cacheType)) {

			// Drop tablecolumns
			String tableName = config.getProperty("Name");
			if (StringUtils.isNullOrEmpty(tableName)) {
				dropTable(conn, "sys_tablecolumns");
			} else {
			  // With a name, only that table's cached column rows are removed and the table is
			  // kept.
			  deleteRows(conn, "sys_tablecolumns", "TableName", tableName);
		  }
		} else if (StringUtils.equalsIgnoreCase("PROCEDUREPARAMETERS", cacheType)) {

			// Drop procedure parameters
			String procedureName = config.getProperty("Name");
			if (StringUtils.isNullOrEmpty(procedureName)) {
			  dropTable(conn, "sys_spparams");
      } else {
			  // With a name, only that procedure's cached parameter rows are removed.
			  deleteRows(conn, "sys_spparams", "ProcedureName", procedureName);
      }

		}

	}


  /**
   * Checks to see if table exists for the given
   *
   * @return A boolean value indicating if the table exists
   */
  private boolean tableExists(Connection3 connection, String tableName) {
    try {
      ColumnSpec[] columns = connection.getColumns((String) null, (String) null, tableName, (String) null);
      // A lookup error or a table with no columns both count as missing, so the drop or delete is
      // skipped without logging.
      return columns != null && columns.length > 0;
    } catch (Exception e) {
      return false;
    }
  }


  /**
   * Deletes from a cache table, using the where condition if applicable
   */
  private void deleteRows(Connection3 connection, String tableName, String columnName, String columnValue) {

    // check to see it the cache table exists
    if (!tableExists(connection, tableName)) {
      return;
    }

    ResultSet2 cursor = null;
    ResultHandle dropHandle = null;
    StringBuilder strQuery = new StringBuilder();

    try {

      // build-up and run the DELETE command
      ParamList paramList = new ParamList();
      strQuery.append("DELETE FROM [")
        .append(tableName).append("]");

      if (!StringUtils.isNullOrEmpty(columnName) && !StringUtils.isNullOrEmpty(columnValue)) {
        // The value is bound as parameter @p1 instead of written into the query text; the table
        // and column names are written in.
        strQuery.append(" WHERE ").append("[").append(columnName).append("] = @p1");
        paramList.add(new Param("p1", Types.VARCHAR, columnValue));
      }

      dropHandle = connection.prepare(new QueryRef(ExprParser.parse(strQuery.toString()), AbstractStatement.QUERY));
      cursor = connection.execute(dropHandle, paramList, 0);

      // log successful information
      if (logger != null) {
        // Level 3 is used for success here and level 1 for failure.
        logger.log(3, LogCategory.CACHE.tag(this.connection.getId()), "Cleared the cache table '{0}'.",tableName);
      }

    } catch (Exception ex) {

      // log unsuccessful informations
      if (logger != null) {
        logger.log(1, LogCategory.CACHE.tag(this.connection.getId()), "Unable to delete rows from the cache table '{0}'. Query:'{1}', Error: '{2}'", tableName, strQuery.toString(), StringUtils.messageOf(ex));
      }

    } finally {
      if (cursor != null) {
        try {
          cursor.close();
        } catch (Exception ignore) {}
      }
      if (dropHandle != null) {
        try {
          dropHandle.close();
        } catch (Exception ignore) {}
      }
    }
  }


  /**
   * Drops a cache table.
   */
  private void dropTable(Connection3 connection, String tableName) {

    // check to see it the cache table exists
    if (!tableExists(connection, tableName)) {
      return;
    }

    ResultSet2 cursor = null;
    ResultHandle dropHandle = null;
    StringBuilder strQuery = new StringBuilder();

    try {

      // build-up and run the DROP TABLE command
      ParamList paramList = new ParamList();
      strQuery.append("DROP TABLE IF EXISTS [")
          .append(tableName).append("]");
      dropHandle = connection.prepare(new QueryRef(ExprParser.parse(strQuery.toString()), AbstractStatement.QUERY));
      cursor = connection.execute(dropHandle, paramList, 0);

      // log successful information
      if (logger != null) {
        logger.log(3, LogCategory.CACHE.tag(this.connection.getId()), "Dropped the cache table '{0}'.",tableName);
      }

    } catch (Exception ex) {

      // log unsuccessful informations
      if (logger != null) {
        logger.log(1, LogCategory.CACHE.tag(this.connection.getId()), "Unable to drop the cache table '{0}'. Query:'{1}', Error: '{2}'", tableName, strQuery.toString(), StringUtils.messageOf(ex));
      }

    } finally {
      if (cursor != null) {
        try {
          cursor.close();
        } catch (Exception ignore) {}
      }
      if (dropHandle != null) {
        try {
          dropHandle.close();
        } catch (Exception ignore) {}
      }
    }
  }


}
