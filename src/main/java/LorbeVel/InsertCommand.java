package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Runs an insert in one of four modes picked in prepare: directly, through a bulk temp table, row
 * by row, or as prepared statement batches.
 */
public class InsertCommand extends InsertExecutor
{
   private int batchSize2;

   @Override
   public void initialize() throws Exception
   {
       super.initialize();
       // A value of zero or less disables mid-stream flushing, so every row is sent in one final
       // batch.
       this.batchSize2 = this.connection.getInt("BatchSize", -1);
   }


   @Override
   public ResultSet2 execute( ) throws Exception
   {
	   // Mode 0 never reads the source rows here; the other modes first run the source as a select
	   // and feed its rows into an insert.
	   if (this.mode == 0)
	   {
		   return executeDirect();
	   }
	   
      ResultSet2 table = null;

      
      try
      {
         table = this.executeViaTempTable();

         if (this.mode == 1)
         {
            return this.bulkInsertRows(table);
         }
         if (this.mode == 3)
         {
            return this.batchInsertRows(table);
         }

         return this.insertRowsIndividually(table, null);
      }
      finally
      {
         // The source result set is closed whichever insert path ran or failed.
         if (table != null)
         {
            table.close();
         }
      }

   }

   @Override
public void prepare() throws Exception
   {
      // In passthrough mode the statement is left untouched and mode keeps its current value.
      if (this.connection.isPassthroughMode())
      {
         return;
      }



      this.resolveTable();
      if (this.normalizeValues())
      {
         this.table = this.resolveTable();
      }



      if (!this.connection.getBoolean(ConnectionProperty2.FlexibleSchema, false) && this.checkCapabilities) {
         this.checkTableCapabilities();
      }

      // columns whose values must be validated before the data is inserted
      String[] validateColumns = this.connection.getArrayProperty(ConnectionProperty2.ValidateInsertColumns, null);


      // Column flag checks run only when a list of columns is configured and validation is not
      // skipped by the settings.
      if (!this.connection.getBoolean(ConnectionProperty2.FlexibleSchema, false) && validateColumns != null && validateColumns.length > 0)
      {
         checkColumnFlags(this.statement.getInsertStatement(), this.getColumns(this.getContext()), validateColumns);
      }



      InsertStatement insert = this.statement.getInsertStatement();
      // An empty column list is allowed here because normalizeValues may fill it with the writable
      // table columns.
      if (insert.createItems().size() > 0 && insert.createItems().size() != insert.getSource().getColumns().size()) {
         throw ErrorFactory5.create(ErrorCategory.STMT, "Column count does not match value count.");
      }


      this.mode = this.resolveMode();
      
   }


   /**
    * Normalizes the values of the statement.
    * @return true if values were normalized, false otherwise.
    * @throws Exception if the normalization fails.
    */
   @Override
   public boolean normalizeValues() throws Exception
   {
      boolean normalized;

      if (this.connection.isPassthroughMode() == false)
      {
         NormalizeHelper helper = new NormalizeHelper(this.connection);
         if (this.connection.getBoolean("AllowNormalizeBitAsBool", false) == true)
         {
            helper.setColumnFormats(this.getColumns(this.getContext()));
         }

         helper.processStatement(this.statement);
      }



      normalized = this.rewriteNestedValues();




      ValueNormalizer normalizer = ValueNormalizer.create(
         this.connection.getArrayProperty(ConnectionProperty2.NormalizationOptions, ValueNormalizer.DEFAULT_OPTIONS));



      this.statement.applyNormalizer(normalizer, this.connection);





      // Non-short-circuit ORs, so super.normalizeValues always runs even when an earlier step
      // already reported a change.
      normalized = (normalized | normalizer.hasChanges()) | super.normalizeValues();



      // an insert without columns gets the writable columns of the table
      if (this.statement.getAction() == Action.INSERT)
      {
         InsertStatement insert = this.statement.getInsertStatement();
         // Columns are filled in only for a plain insert with no column list; insert-select and
         // bulk-typed sources keep theirs.
         if (this.executeRows() == false && this.isBatchEnabled() == false && insert.createItems().size() == 0)
         {
            normalized |= this.populateRow(insert);
         }
      }


      return normalized;
   }


   @Override
protected boolean isBatchEnabled()
   {
      return this.hasBulkSource();
   }


   @Override
protected TableName getSecondaryTable()
   {
      if (this.statement != null
         && this.statement.getInsertStatement() != null
         && this.statement.getInsertStatement().getSource() != null)
      {
         AbstractLoadStatement load = this.statement.getInsertStatement().getSource();
         if (ColumnLoader.isVirtualTable(load.getTableName()))
         {
            return load.getTable();
         }
      }
      return null;
   }

   @Override
protected boolean isTransactional()
   {
      return this.hasBulkSource() == false && this.executeRows() == true;
   }

   @Override
protected int chooseBatchStrategy(Context conn, Node node) throws Exception
   {
      // 0 executes directly, 1 uses the bulk rows manager, 2 inserts row by row, 3 uses prepared statement batches
      if (this.executeRows() == true)
      {
         return 0;
      }

      // If the resolver reports the statement as already complete, the insert runs directly
      // instead of through a temp table.
      Cursor cursor = this.connection.getRewriter().rewriteQuery(new QueryRef(this.statement, this.flags, null, null));
      if (CompletionStatus.Complete == cursor.getStatus())
      {
         return 0;
      }



      // the General batch operation mode uses prepared statement batches
      if ( StringUtils.isEqual("General", this.connection.getString(ConnectionProperty2.BatchOperationMode) ))
      {
         return 3;
      }
      if (this.isBulkMode() == true)
      {
         return 1;
      }


      return 2;
   }

   @Override
   protected String buildInsertSql(ColumnList<Column> destinationColumnList, ColumnSpec[] selectList) throws Exception
   {
	   Database db = Database.createDefault();
      
      String destinationColumnListSql = db.buildSelectSql(destinationColumnList);
      
      StringBuilder builder = new StringBuilder();

      for (int i = 0 ; i < selectList.length ; i++)
      {
         if (i > 0)
         {
            builder.append(", ");
         }
         // the alias is used when there is one, else the column name
         ColumnSpec rsmc = selectList[i];
         // Column names are wrapped in brackets without escaping, so a name holding "]" yields
         // broken SQL.
         String column = !StringUtils.isNullOrEmpty(rsmc.getAlias()) ? rsmc.getAlias() : rsmc.getColumn();
         builder.append("[").append(column).append("]");
      }

      String selectListSql = builder.toString();

      builder.setLength(0);

      // For example, target T with columns (a, b) gives "INSERT INTO T (a, b) SELECT [x], [y] FROM
      // " followed by the source name derived from T.
      builder.append("INSERT INTO ")
         .append(db.buildValueSql(this.table))
	      .append(StringUtils.isNullOrEmpty(destinationColumnListSql) ? "": " (" + destinationColumnListSql + ") ")
         .append("SELECT ")
         .append(selectListSql).append(" FROM " + db.buildValueSql(ExpressionUtils.resolveName(this.table)));

      return builder.toString();
   }

   /**
    * Adds the writable columns of the table to the value statement.
    *
    * @param vs
    *           Value statement to populate with a list of columns.
    * @throws Exception
    *            if there is an error.
    */
   @Override
   protected boolean populateRow(InsertStatement vs) throws Exception
   {
      ColumnList<Column> columns = new ColumnList<>();
      ColumnSpec[] cols = this.getColumns(this.getContext());
      for (int i=0; i<cols.length; i++) {
         ColumnSpec c = cols[i];
         if (isWritable(c)) {
            String s = c.getColumn();
            columns.add(new ColumnRef(s));
         }
      }
      vs.setSources(columns);
      return(true);
   }












   private boolean hasBulkSource()
   {
      if (this.statement != null
         && this.statement.getInsertStatement() != null
         && this.statement.getInsertStatement().getSource() != null)
      {
         AbstractLoadStatement load = this.statement.getInsertStatement().getSource();
         // True only for a source that reads a #TEMP table; such inserts must take mode 0.
         return ColumnLoader.isVirtualTable(load.getTableName());
      }
      return false;
   }



private ResultSet2 executeViaTempTable() throws Exception
{
   if (this.hasBulkSource())
   {
      // A bulk-typed source has to take the direct path, so reaching this point is treated as an
      // error.
      throw new ODataException("Insert", "The bulk operation should be executed directly!");
   }

   AbstractLoadStatement load = this.statement.getInsertStatement().getSource();

   ExprParser parser = new ExprParser(load);

   Connection3 source = this.connection.getSourceMetadata();
   return source.execute(this.prepare(source, new QueryRef(parser, this.parameters)), this.parameters, this.options);

   
   
}

   /**
    * Loads the rows into a temp table and inserts them from there in bulk.
    *
    * @param resultSet
    *           ResultSet that contains the data that must be inserted.
    * @return Returns a ResultSet that provides the details of the insert.
    * @throws Exception
    *            If any errors occur.
    */
  private ResultSet2 bulkInsertRows(ResultSet2 resultSet) throws Exception
   {
      ColumnList<Column> destinationColumnList = this.statement.getInsertStatement().createItems();
      ColumnSpec[] selectList = null;
      ExprParser insertStatement = null;

      int rowsAffected  = 0;
      int batchSize     = 0;

      /*
       * We'll always create this temp table from the result fields.
       */
      BulkRowsManager bulkOperations = this.connection.getBulkRowsManager();

      try
      {
         // create an actual database temporary table based on the schema for the ResultSet.
         selectList = resultSet.getColumns();

         bulkOperations.createTable(this.table, selectList);

         // setup the objects used for each row
         Parameters parameters;
         ConverterRegistry converter = this.connection.getBinaryConverter();
         // Keys are lowercased column names mapped to their position in the result set.
         HashMap colMap = this.buildColumnIndex(selectList);
         List values = new ArrayList();

         // Add rows into temp table individually
         while (resultSet.next())
         {
            // Keeps only the latest row's raw values, so the single-row fallback below can insert
            // that row again on its own.
            values.clear();

            parameters = ConfigFactory.createEmpty();
            parameters.setReadOnly(true);

            Vector binValues = new Vector();

            for (int i = 0; i < resultSet.getColumnCount(); i++)
            {
               Object value = resultSet.getValue(i);
               values.add(value);

               binValues.add(converter.convert(value));
            }

            parameters.setMap(colMap);
            parameters.setVector(binValues);

            bulkOperations.insertRows(this.table, parameters);

            ++rowsAffected;

            // check to see if its time to update the bulk operation
            if (this.batchSize2 > 0 && this.batchSize2 == rowsAffected)
            {
               rowsAffected = 0;

               if (insertStatement == null)
               {
                  // The INSERT ... SELECT text is built once, on first use, and reused for later
                  // flushes.
                  insertStatement = ExprParser.fromSql(this.buildInsertSql(destinationColumnList, selectList));
               }
               // copy selected results into the desired tables.
               batchSize += this.executeBatch(insertStatement, bulkOperations);
            }
         }


         // insert the rows left since the last batch
         if (rowsAffected > 0)
         {
            boolean klag = StringUtils.isEqual(this.connection.getString(this.optimizationSetting), "BULK");

            // a single row is inserted directly unless the bulk mode is set
            if (rowsAffected == 1 && klag == false)
            {
               bulkOperations.dropTable(this.table);
               // The result set is already used up by then, so only the passed values are inserted
               // from it.
               this.insertRowsIndividually(resultSet, values);

               batchSize++;
            }
            else
            {
               if (insertStatement == null)
               {
                  insertStatement = ExprParser.fromSql(this.buildInsertSql(destinationColumnList, selectList));
               }
               batchSize += this.executeBatch(insertStatement, bulkOperations);
            }
         }

         return new ResultSetCursor(batchSize, this.connection.getConverters());
      }
      finally
      {
         // make sure we drop the temp table
         bulkOperations.dropTable(this.table);
         bulkOperations.onClose();
      }
   }

   /**
    * Executes a bulk insert with the specified prepared statement.
    *
    * @param insertStatement
    *           compiled insert parser to execute.
    * @param b
    *           BulkRowsManager used for executing the insert.
    * @return Returns the number of rows inserted.
    * @throws Exception
    *            if any errors occur.
    */
   private int executeBatch(ExprParser insertStatement, BulkRowsManager b) throws Exception
   {
      int rowsAffected  = 0;

      this.clearResults();
      try
      {
         executeWithParams(insertStatement, (ParamList)null);
      }
      finally
      {
         // The temp table is released even if the insert throws; the result info table is released
         // only when reading it succeeds.
         b.release(this.table);
      }

      ResultReader rs = null;
      final int success;
      final int count;
      final int message;
      final int code;

      rs = b.openResults(BulkRowsManager.lastResultInfo);

      success = rs.findColumn("Success");
      count   = rs.findColumn("AffectedRows");
      message = rs.findColumn("ErrorMessage");
      code    = rs.findColumn("ErrorStatusCode");

      do
      {
         if (rs.next())
         {
            // A missing or unreadable count is taken as 1.
            int rowsAffectedInBatch = StringUtils.toInt(rs.getString(count), 1);
            // The first row reporting failure stops reading and throws, carrying its error code or
            // "BatchException".
            if (StringUtils.toBoolean(rs.getString(success), false) == false)
            {
               String exceptionCode = StringUtils.defaultIfEmpty(rs.getString(code), "BatchException");
               String messa = rs.getString(message);
               if (StringUtils.isNullOrEmpty(messa))
               {
                  messa = "An unknown exception occurred.";
               }

               throw ErrorFactory5.create(new DataSourceException.Builder()
                  .category(ErrorCategory.BULK)
                  .message(messa)
                  .property("exception.code", exceptionCode).build());
            }

            // a negative count means the number of rows is unknown, so one row is counted
            rowsAffected += (rowsAffectedInBatch >= 0) ? rowsAffectedInBatch : 1;

         }
         else
         {
            break;
         }
      } while (true);

      b.release(BulkRowsManager.lastResultInfo);

      return rowsAffected;
   }

   /**
    * Creates a prepared statement insert based on the specified insert statement and then executes a batch insert using the prepared statement.
    *
    * @param resultSet
    *           ResultSet that contains the data that must be inserted.
    * @return Returns a ResultSet that provides the details of the insert.
    * @throws Exception
    *            If any errors occur.
    */
   private ResultSet2 batchInsertRows(ResultSet2 resultSet) throws Exception
   {
      Connection3 source = this.connection.getSourceMetadata();
      BatchOperations b = (BatchOperations) source;

      ColumnList<Column> destinationColumnList = this.statement.getInsertStatement().createItems();
      ColumnSpec[] selectList = resultSet.getColumns();
      int totalColumns = selectList.length;
      int batchSize = 0;
      int newRowCount = 0;

      String action = MetadataService.getKeyword(this.statement.getAction());
      StringBuilder builder = new StringBuilder();
      Database db = Database.createDefault();
      
      builder.append(action).append(" INTO ").append(db.buildValueSql(this.table))
      .append(destinationColumnList.size() == 0? "": " (" + db.buildSelectSql(destinationColumnList) + ")")
      .append(" VALUES (");

      // one parameter for each selected column
      for (int i = 0; i < totalColumns; i++)
      {
         if (i != 0)
         {
            builder.append(", ");
         }
         // Parameters are named @p0, @p1 and so on, in the order of the selected columns; three
         // columns give "VALUES (@p0, @p1, @p2)".
         builder.append("@p" + i);
      }

      builder.append(")");
      ExprParser insert = ExprParser.fromSql(builder.toString());

      Param casted;
      ParamList pl;

      ConverterRegistry converter = this.connection.getValueConverter();

      while (resultSet.next())
      {
         pl = new ParamList(totalColumns);
         // now loop through each selected column and apply to newly created column
         for (int i = 0; i < totalColumns; i++)
         {
            Object value = resultSet.getValue(i);
            int type = selectList[i].getSqlType();
            casted = new Param("@p" + i, type, converter.convert(value, type, selectList[i].getScale(), selectList[i].getTypeInfo()));
            pl.add(casted);
         }

         // The statement is prepared once and its handle is kept on the instance for later rows.
         if (this.command == null)
         {
            this.command = this.prepare(source, new QueryRef(insert, this.flags, null, null));
         }
         b.addBatchWithParams(this.command, insert, pl);

         ++newRowCount;

         if (this.preBuild)
         {
            pl.clear();
         }
         // For example, a BatchSize of 100 with 250 rows sends batches of 100, 100, and then 50
         // below.
         if (this.batchSize2 > 0 && this.batchSize2 == newRowCount)
         {
            batchSize += this.collectBatchResults(b);
            newRowCount = 0;
         }
      }

      if (newRowCount > 0)
      {
         batchSize += this.collectBatchResults(b);
      }

      return new ResultSetCursor(batchSize, this.connection.getConverters());
   }

   /**
    * Executes a batch of table inserts and retrieves the rows affected for each batch item.
    *
    * @param b
    *           the Batch object used for executing the batch.
    * @return the rows affected of all list items.
    * @throws Exception
    *            If any errors occur.
    */
   private int collectBatchResults(BatchOperations b) throws Exception
   {
      int rowCount = 0;

      try
      {
         int[] counts = b.executeBatch();
         if (counts != null)
         {
            for (int i = 0; i < counts.length; i++)
            {
               // Errors are checked in batch order; the first failed item throws, so counts after
               // it are not added.
               Exception exception = b.getError(i);
               if (exception != null)
               {
                  // the batch failed...
                  throw exception;
               }

               rowCount += counts[i];
            }
         }
      }
      finally
      {
         // The batch is cleared even on failure so no stale rows stay queued for the next execute.
         b.clear();
      }
      return rowCount;
   }

   /**
    * values, when not null, is one extra row of raw values that is inserted after the result set
    * rows, without conversion.
    */
   private ResultSet2 insertRowsIndividually(ResultSet2 resultSet, List<Object> values) throws Exception
   {
      // executes one insert statement for each row
      ColumnList<Column> destinationColumnList = this.statement.getInsertStatement().createItems();

      // setup the number of columns in the selected insert statement.
      ColumnSpec[] selectList = resultSet.getColumns();
      int totalColumns = selectList.length;


      StringBuilder builder = new StringBuilder();
      Database db = Database.createDefault();
      
      String action = MetadataService.getKeyword(this.statement.getAction());
      builder.append(action).append(" INTO ").append(db.buildValueSql(this.table))
      .append(destinationColumnList.size() == 0? "": " (" + db.buildSelectSql(destinationColumnList) + ")")
      .append(" VALUES (");

      // one parameter for each selected column
      for (int i = 0; i < totalColumns; i++)
      {
         if (i != 0)
         {
            builder.append(", ");
         }
         builder.append("@p" + i);
      }

      builder.append(")");

      Param casted;
      ParamList pl;
      int newRowCount = 0;
      ConverterRegistry converter = this.connection.getValueConverter();

      while (resultSet.next())
      {
         pl = new ParamList(totalColumns);
         // now loop through each selected column and apply to newly created column
         for (int i = 0; i < totalColumns; i++)
         {

            Object value = resultSet.getValue(i);
            int type = selectList[i].getSqlType();
            casted = new Param("@p" + i, type, converter.convert(value, type, selectList[i].getScale(), selectList[i].getTypeInfo()));
            pl.add(casted);
         }


         ResultSet2 rs = null;
         try
         {
            // The SQL text is parsed again for every row.
            rs = this.executeWithParams(ExprParser.fromSql(builder.toString()), pl);
            newRowCount += rs.getAffectedRows();
         }
         finally
         {
            if (rs != null)
            {
               rs.close();
            }
         }
      }

      
      // insert the row whose values were passed in
      if (values != null)
      {
         pl = new ParamList(totalColumns);

         for (int i = 0; i < totalColumns; i++)
         {

            Object value = values.get(i);
            // Unlike the rows above, these values skip the converter because they come straight
            // from the result set.
            pl.add(new Param("@p" + i, selectList[i].getSqlType(), value));
         }

         ResultSet2 rs = null;
         try
         {
            rs = this.executeWithParams(ExprParser.fromSql(builder.toString()), pl);
            newRowCount += rs.getAffectedRows();
         }
         finally
         {
            if (rs != null)
            {
               rs.close();
            }
         }
      }

      // return an empty resultset with the rows affected.
      return new ResultSetCursor(newRowCount, this.connection.getConverters());
   }


   private HashMap buildColumnIndex(ColumnSpec[] selectList) throws ODataException
   {
      HashMap map = new HashMap();

      if (selectList != null)
      {
         for (int i = 0; i < selectList.length; i++)
         {
            // On duplicate names that differ only in case, the later index wins.
            map.put(selectList[i].getColumn().toLowerCase(), i);
         }
      }

      return map;
   }



   // batch helper method.
private boolean executeRows( )
{
   return this.connection.getBoolean(ConnectionProperty2.SupportInsertSelect, false);
}



}
