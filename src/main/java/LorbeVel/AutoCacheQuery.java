package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A query that can be executed through the automatic cache. This class
 * contains the common code to handle the setting {@link #autoCacheMode}.
 */
public abstract class AutoCacheQuery extends Executor {
  /** Auto-cache mode: 0 not decided yet, 1 off, 2 execute the query and cache the results. */
  protected int autoCacheMode = 0;

  public void setAutoCacheMode(int mode) {
    this.autoCacheMode = mode;
  }

  @Override
  protected void validateOptions() throws Exception {
    // Bit 2 of the flags needs an open data source; without a data source the error is 240, with
    // a closed one it is 201.
    if ((getFlags() & 2) > 0) {
      if (dataSource == null) {
        throw ErrorFactory4.createException(240);
      }
      if (!dataSource.isValid()) {
        throw ErrorFactory4.createException(201);
      }
    }
  }

  @Override
  public void afterPrepare() throws Exception {
    super.afterPrepare();
    // A data source that is not ready forces a new prepare before the statement-type check runs.
    if (dataSource != null && !dataSource.isReady()) {
      reprepare();
    }

    if (checkPermissions && statement.getQueryType() == QueryType.SELECTINTO) {
      checkPermission(512, "SELECTINTO");
    }
  }

  @Override
  public ResultSet2 execute() throws Exception {
    // The mode is decided once, on the first execute. An explicit cache option in the query, or
    // the connection setting "autocache" being false or absent, gives 1 (off); otherwise 2. A mode
    // already set through setAutoCacheMode is kept.
    if (autoCacheMode == 0) {
      if (statement.getStatement() instanceof CacheStatement || !connection.getBoolean("autocache", false))
        autoCacheMode = 1;
      else
        autoCacheMode = 2;
    }
    
    if ( (statement.getRootNode() != null) && (statement.getRootNode().getColumns() != null) ) {
    	ColumnsFilter  replacer = new ColumnsFilter();
    	replacer.processStatement(statement);
    }
    if (!runMode.isActive()) {
    	return super.execute();
    }
    return null;
  }

  /**
   * The main processing sequence.
   */
  @Override
  public ResultSet2 buildCachedResult() throws Exception {
    boolean useCache = MetadataService.isSchemaQuery(statement.getNode());

    // Schema-only result
    if (useCache) {
      ResultSet2 reader = buildSchemaQuery(); 
      if (reader != null) {
        return reader;
      }
    }

    // A query whose FROM is a function runs on the data source itself, and only when run mode is
    // not active.
    if (!runMode.isActive() && isExecSpQuery(statement)) {
      Connection3 metaConn = dataSource;
      command = metaConn.createStatement(new QueryRef(statement, getExecutionContext(), null, null));
      return metaConn.execute(command, parameters, getResultOptions());
    }
    // When reading from the cache (Offline), the query is answered from the cache as the automatic
    // cache answers it below, without caching its tables first.

    // An empty or missing "UserViewsSchemaName" setting falls back to "UserViews".
    String schema = connection.getProperty("UserViewsSchemaName");
    if (StringUtils.isNullOrEmpty(schema)) {
      schema = "UserViews";
    }
    SchemaMatchFilter filter = new SchemaMatchFilter(schema);
    filter.processStatement(statement);

    // Auto-cache only when this is no schema query and the query does not read from the UserViews schema
    if (!useCache && !filter.isMatched() && (autoCacheMode == 2 || readFromCache)) {
      ColumnList tables = ExpressionUtils.collect(statement.getStatement(), new SimpleTableRule());
      if (!readFromCache) try {
        for (int i = 0; i < tables.size(); i++) {
          cacheTable((TableName) tables.get(i));
        }
      } catch (Exception e) {
        throw ErrorFactory5.create(ErrorCategory.STMT,
            "AutoCache execution failed. Please delete the cache data or disable AutoCache and try again. Error:{0}",
            e, StringUtils.errorText(e));
      }
      SchemaCachingQuery schemaQuery = new SchemaCachingQuery();
      ExprParser query = (ExprParser) statement.clone();

      // Map the source columns to cache column names
      CacheOptions cacheTableDetail = new CacheOptions();
      int nCount = tables.size();
      Hashtable namecols = new Hashtable();
      Hashtable md5hashes = new Hashtable();

      QueryFilterRewriter qfr = new QueryFilterRewriter();

      // Based on tables, get schemas then add cache columns to namecols and md5hashes
      List outer_list = new ArrayList();
      // The same table can appear more than once in the collected list; outer_list holds full
      // names already handled, so each table's columns are mapped only once.
      for (int i = 0; i < nCount; i++) {
        if ( !outer_list.contains( ((TableName) (tables.get(i))).getFullName() ) ){
          outer_list.add( ((TableName) (tables.get(i))).getFullName() );
        } else {
          continue;
        }
        TableName from = (TableName) tables.get(i);
        ColumnArrayMetadata schemas = new ColumnArrayMetadata(connection.getColumns(
            from.getCatalog(), from.getSchema(), from.getTable()
            ));
        int nCols = schemas.getCount();
        for (int j = 0; j < nCols; j++) {
          ColumnSpec crec = schemas.getItem(j);
          // The unique name is checked against the names already in namecols, within the cache
          // column name limit and case rule. Two tables with a column of the same name therefore
          // get different cache column names.
          String uname = CacheColumnNames.uniqueName(
              namecols, from, crec.getName(),
              cacheTableDetail.columnNameLimit, !cacheTableDetail.caseSensitive);
          // namecols is keyed by "fullName[column]" and maps to the cache name; md5hashes maps the
          // cache name back to the source column spec. Result columns are resolved through
          // md5hashes below.
          String key = StringUtils.toLookupKey(from.getFullName() + "[" + crec.getName() + "]");
          namecols.put(key, uname);
          md5hashes.put(uname, crec);

          qfr.addRule(from.getCatalog(), from.getSchema(), from.getTable(), crec.getName());
          qfr.addRule(from.getCatalog(), from.getSchema(), from.getTable(), crec.getName(), uname);
        }
      }
      qfr.processStatement(query);
      // Set options needed for automatic caching
      CacheOptions options = new CacheOptions();
      options.setMode(1);
      options.setQuery(query);

      // Run the rewritten query against the cache
      schemaQuery.setConnection(connection);
      schemaQuery.setQuery(query);
      schemaQuery.setMode(1);
      ConnectionPool cachePool = new ConnectionPool(connection);
      schemaQuery.setOverrideSource(CacheQuery.openCache(cachePool, connection, nCount == 0 ? "" : ((TableName) tables.get(0)).getTable()));
      schemaQuery.prepare();
      // The rows are read before the cache connection closes.
      ResultSet2 origReader;
      try {
        origReader = CacheQuery.copy(schemaQuery.execute(parameters), null, false);
      } finally {
        cachePool.closeAll();
      }

      ColumnSpec[] col_arr = origReader.getColumns();
      ColumnSpec[] schema_arr = new ColumnSpec[col_arr.length];
      ExprParser query2 = statement;
      if (statement.getRootNode() != null) {
        query2 = SqlRewriter.applyMetadata(statement, getColumnMetadata(), this);
      }

      // Build the result columns from the select list of the query
      ColumnList cols = query2.getRootNode().getColumns();
      // Result columns are matched to the select list by position, so the rewritten query must
      // keep the select list order and count. A result column with no entry in md5hashes keeps the
      // spec from the cache result.
      // A select list whose count differs from the result's holds a wildcard: its result columns
      // keep the names of the columns they come from.
      for (int i = 0; i < col_arr.length; i++) {
        Column queryColRec = cols.size() == col_arr.length ? (Column) cols.get(i) : null;
        ColumnSpec origColRec = col_arr[i];
        ColumnSpec correctRec = (ColumnSpec) md5hashes.get(origColRec.getName());
        if (correctRec == null) {
          // not a cached column, keep the column spec of the result
          String name = queryColRec == null ? origColRec.getName() : queryColRec.getName();
          String label = queryColRec != null && queryColRec.hasAlias() ? queryColRec.getAlias() : name;
          schema_arr[i] = ColumnSpec.createColumn(i, null, null, name, label, origColRec);
        } else {
          String name = queryColRec == null ? correctRec.getName() : queryColRec.getName();
          String label = queryColRec != null && queryColRec.hasAlias() ? queryColRec.getAlias() : name;
          schema_arr[i] = ColumnSpec.createColumn(i, correctRec.getDataType(), correctRec.getTable(), name, label, correctRec);
        }
      }

      return CacheQuery.copy(origReader, schema_arr, false);
    }

    return executeQuery();
  }

  /**
   * Builds a result for the query from schema information only.
   * @return the result, or {@code null} if none is built here
   * @throws Exception if an error occurs while building the result
   */
  public ResultSet2 buildSchemaQuery() throws Exception {
    // Only a FROM function named "ExecSp" gives a result here; other function sources, and an
    // ExecSp call that returns null, fall through to the null return at the end.
    if (isExecSpCandidate(statement.getRootNode())) {
      if (statement.getRootNode() != null) {
        TableName datasource = statement.getRootNode().getFromTable();
        if (datasource != null && StringUtils.equalsIgnoreCase("ExecSp", datasource.getTable()))  {
          ResultSet2 result = buildExecSpResult();
          if (result != null) {
            return result;
          }
        }
      }
    } else if (connection.getFlag(ConnectionProperty2.SupportSchemaOnlyQuery, false)) {
      // Schema-only queries are not handled here.
      return null;
    } else if (statement.getRootNode() != null && statement.getRootNode().getTableName().equals("")) {
      // if table name is empty
      // make sure that all the columns are with no table prefix
      // or else error.
      for(Column col: statement.getRootNode().getColumns()) {
        if (!ExpressionUtils.isUnqualified(col)) {
          throw ErrorFactory5.create(ErrorCategory.STMT, "The table name is not specified.");
        }
      }

      // empty table name, create the empty result set.
      ResultSet2 reader = new ListResult(new ColumnSpec[]{}, new Vector<Parameters>(), null, false);
      MetadataAccessor sp = new MetadataAccessor(connection, statement.getSelect(), new ColumnSpec[] {});
      sp.set(ConnectionProperty2.SourceResolvesFunctions, "Disable");
      CachedValueResolver cv = new CachedValueResolver(connection, statement.getStatement(), reader);
      cv.setResolver(new ColumnMapping(reader.getColumns()));
      cv.setStatement(sp);
      cv.initialize();
      return cv;
    } else {
      ExprParser query = statement;
      SchemaResolver schemaResolver = new SchemaResolver(connection.getFlag(ConnectionProperty2.FlexibleSchema, false));

      QueryResolver qr = null;
      ColumnList tables = query.getRootNode().getColumns();
      qr = createQueryResolver(connection, query.getStatement());
      // Each select column is resolved in turn, and the first resolver error is thrown at once.
      for (int i = 0; i < tables.size(); i++) {
        qr.visitColumn((Column) tables.get(i), schemaResolver);
        if (schemaResolver.getError() != null) {
          throw schemaResolver.getError();
        }
      }

      // Without procedure parameters, an empty result is built from the resolved schema columns.
      if (procedureParameters == null) {
        return new ListResult(schemaResolver.getSchema().getColumns(), new Vector<Parameters>(), null, false);
      }

      return callProcedure();
    }

    return null;
  }

  @Override
  public void applyQuery(ExprParser query) throws Exception {
	  super.applyQuery(query);
  }

  /**
   * Runs a caching statement for the given table, using the configured cache tolerance.
   * @param table the table to cache
   * @throws Exception
   */
  private void cacheTable(TableName table) throws Exception {
    ExecutionSettings settings = new ExecutionSettings(connection.getBatchSize() > 0);
    settings.setDataSource(connection);
    settings.setQuery(ExprParser.parse("SELECT * FROM " + table.getPath()));
    settings.setMode(1);
    settings.prepare();

    // A table with no cached copy yet is marked new on the target.
    if ((settings.getCachedTables(table.getCatalog(), table.getSchema(), table.getTable()).length == 0) && (settings.target != null)) {
      settings.target.isNew = true;
    }

    // The tolerance comes from "CacheTolerance", 600 when unset. The cached copy is kept in the
    // cache connection's own catalog and schema.
    settings.tolerance = connection.getInt("CacheTolerance", 600);

    settings.execute(new ColumnList2());
  }

  protected ExprParser getCacheQuery() throws Exception {
    return resolveQuery((String)null);
  }

  protected ExprParser resolveQuery(String mat) throws Exception {
    prepareQuery();

    ExprParser query = statement;
    
    if (statement.getRootNode() != null) {
      query = SqlRewriter.applyMetadata(statement, getColumnMetadata(), this);
    }

    return query;
  }

  protected abstract ResultSet2 executeQuery() throws Exception;

  /**
   * Executes the ExecSp query and returns its result set.
   * @return the result set executed from the query
   * @throws Exception if the ExecSp function has no parameters or the execution fails
   */
  private ResultSet2 buildExecSpResult() throws Exception{
    if (statement.getRootNode() != null) {
      TableName tref = statement.getRootNode().getFromTable();
      if (tref != null && tref.isFunction() &&
          StringUtils.equalsIgnoreCase("ExecSp", tref.getTable())) {
        ColumnList params = tref.getLocation().getFunction().getArguments();
        // A null or empty argument list is an error; the first argument names the procedure, and
        // the parameters bound to the query are passed on to it.
        if (params == null || params.size() <= 0) {
          throw ErrorFactory5.create(ErrorCategory.STMT, "There are no parameters specified in the ExecSP TableValueFunction.");
        } else {
          procedureParameters = parameters == null ? new ParamList() : parameters;
        }
      }
    }

    return callProcedure();
  }

  /** Runs the procedure that the query's ExecSp function names, with the procedure parameters. */
  private ResultSet2 callProcedure() throws Exception {
    StoredProcedureCall call = new StoredProcedureCall(connection);
    call.setQuery(new QueryRef(statement, getExecutionContext(), parameters, null));
    call.setParameters(procedureParameters);
    return call.execute(getResultOptions());
  }

  /**
   * Checks if the given query is a candidate to perform an ExecSP action
   * @param parsed the parsed query node
   * @return true if the given query is a candidate to perform an ExecSP action, false otherwise
   */
  private static boolean isExecSpCandidate(AbstractLoadStatement parsed) {
    if (parsed == null) {
      return false;
    }

    TableName datasource = parsed.getFrom();
    if(datasource != null) {
      // The check follows nested subqueries down to their innermost FROM source.
      if (datasource.isSubquery()) {
        return isExecSpCandidate(datasource.getSubQuery());
      }else if (datasource.isFunction()) {
        return true;
      }
    }

    return false;
  }

  private static boolean isExecSpQuery(ExprParser query) {
    if (query.getRootNode() != null) {
      TableName datasource = query.getRootNode().getFromTable();
      if(datasource != null && datasource.isFunction()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether a table's schema matches a configured schema value.
   */
  class SchemaMatchFilter extends SqlTreeTransformer {
      private boolean matched;
      private String schemaName;

      public SchemaMatchFilter(String setting) {
          schemaName = setting;
          matched = false;
      }

      public boolean isMatched() {
          return matched;
      }

      @Override
      protected TableName rewriteFromClause(TableName table) throws Exception {
          if (StringUtils.equalsIgnoreCase(table.getSchema(), schemaName)) {
              matched = true;
          }

          return super.rewriteFromClause(table);
      }
  }
}
