package LorbeVel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * CSV file connection; when a delegate is set, every metadata and transaction call is forwarded to
 * it and the file is used only for statements.
 */
public class CsvDataSource implements Connection3 {
  private Connection3 delegate;
  private SettingsProvider2 options;
  private Hashtable<String, BulkTable> tableCache = new Hashtable<String, BulkTable>();
  private ResultHandle currentCursor;
  private String fileName;
  private boolean outputBom;
  private BufferedWriter writer = null;
  private String delimiter;
  /**
   * The lock is static, so writes, opens and deletes are serialised across all instances, not only
   * per file.
   */
  private static Object lock = new Object();

  private static final byte[] utf8Bom = new byte[] {
      (byte) 0xEF, (byte) 0xBB, (byte) 0xBF
  };

  public CsvDataSource(Connection3 delegate) {
    this.delegate = delegate;
  }

  public void setOptions(SettingsProvider2 settings) {
    this.options = settings;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  @Override
  public boolean isValid() throws Exception {
    if (this.delegate != null) {
      return this.delegate.isValid();
    }
    return true;
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws Exception {
    if (this.delegate != null) {
      this.delegate.setAutoCommit(autoCommit);
    }
  }

  @Override
  public void begin() throws Exception {
    if (this.delegate != null) {
      this.delegate.begin();
    }
  }

  @Override
  public void commit() throws Exception {
    if (this.delegate != null) {
      this.delegate.commit();
    }
  }

  @Override
  public void rollback() throws Exception {
    if (this.delegate != null) {
      this.delegate.rollback();
    }
  }

  @Override
  public void setIsolationLevel(int level) throws Exception {
    if (this.delegate != null) {
      this.delegate.setIsolationLevel(level);
    }
  }

  @Override
  public void prepare() throws Exception {
  }

  @Override
  public Catalog[] getCatalogs() throws Exception {
    if (this.delegate != null) {
      return this.delegate.getCatalogs();
    }
    return new Catalog[0];
  }

  @Override
  public Schema[] getSchemas(String catalogName) throws Exception {
    if (this.delegate != null) {
      return this.delegate.getSchemas(catalogName);
    }
    return new Schema[0];
  }

  @Override
  public EntityMetadata[] getTables(String catalogName, String schemaName, String filter, String[] types) throws Exception {
    if (this.delegate != null) {
      return this.delegate.getTables(catalogName, schemaName, filter, types);
    }
    return new EntityMetadata[0];
  }

  /**
   * Without a delegate the columns are read from the header line of the file.
   */
  @Override
  public ColumnSpec[] getColumns(String catalogName, String schemaName, String tableName, String filter) throws Exception {
    if (this.delegate != null) {
      return this.delegate.getColumns(catalogName, schemaName, tableName, filter);
    }
    // A table whose file is not there yet has no columns.
    if (!StringUtils.exists(this.fileName)) {
      return new ColumnSpec[0];
    }
    // Every column is typed VARCHAR(255) with its header text as name and label; an empty file
    // gives a null first line.
    InputStream fis = CipherStreams.openInputStream(EncryptionKeyHolder.EMPTY, this.fileName, 2);
    skipBom(fis);
    BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
    try {
      String line = reader.readLine();
      String[] fields = StringUtils.split(line, delimiter);
      ColumnSpec[] columns = new ColumnSpec[fields.length];
      for (int j = 0; j < fields.length; j++) {
        columns[j] = new ColumnSpec(j, null, null, null, null, fields[j], fields[j], java.sql.Types.VARCHAR, java.sql.Types.VARCHAR, 255, 0, 0, false, false, false, false, false, false, false, null, null, (List) null);
      }
      return columns;
    }
    finally {
      try {
        if (reader != null) {
          reader.close();
        }
      }
      catch (Exception closeEx) {
      }
    }
  }

  /**
   * Skips a UTF-8 byte order mark only when all three bytes match; otherwise the stream is reset
   * to the mark so no data is lost.
   */
  private static void skipBom(InputStream fis) throws IOException {
    fis.mark(utf8Bom.length);
    byte[] buf = new byte[utf8Bom.length];
    fis.read(buf);
    for (int i = 0; i < utf8Bom.length; i++) {
      if (buf[i] != utf8Bom[i]) {
        fis.reset();
        break;
      }
    }
  }

  @Override
  public EntityMetadata[] getViews(String catalogName, String schemaName, String tableName) throws Exception {
    if (this.delegate != null) {
      return this.delegate.getViews(catalogName, schemaName, tableName);
    }
    return new EntityMetadata[0];
  }

  @Override
  public PseudoColumn[] getPseudoColumns(String catalogName, String schemaName, String tableName, int filter) throws Exception {
    if (this.delegate != null) {
      return this.delegate.getPseudoColumns(catalogName, schemaName, tableName, filter);
    }
    return new PseudoColumn[0];
  }

  @Override
  public Index[] getIndexes(String catalogName, String schemaName, String tableName) throws Exception {
    if (this.delegate != null) {
      return this.delegate.getIndexes(catalogName, schemaName, tableName);
    }
    return new Index[0];
  }

  @Override
  public Procedure[] getProcedures(String catalogName, String schemaName, String filter) throws Exception {
    if (this.delegate != null) {
      return this.delegate.getProcedures(catalogName, schemaName, filter);
    }
    return new Procedure[0];
  }

  @Override
  public Parameter2[] getProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception {
    if (this.delegate != null) {
      return this.delegate.getProcedureParameters(catalogName, schemaName, procedureName);
    }
    return new Parameter2[0];
  }

  @Override
  public Procedure[] getFunctions(String catalogName, String schemaName, String filter) throws Exception {
    if (this.delegate != null) {
      return this.delegate.getFunctions(catalogName, schemaName, filter);
    }
    return new Procedure[0];
  }

  @Override
  public Parameter2[] getFunctionParameters(String catalogName, String schemaName, String procedureName) throws Exception {
    if (this.delegate != null) {
      return this.delegate.getFunctionParameters(catalogName, schemaName, procedureName);
    }
    return new Parameter2[0];
  }

  @Override
  public ResultHandle createStatement(QueryRef pipeline) throws Exception {
    ResultHandle p = null;
    if (this.delegate != null) {
      p = this.delegate.createStatement(pipeline);
    }
    if (p == null) {
      p = new DefaultStatement(options, pipeline);
    }
    return p;
  }

  @Override
  public StatementResult preprocess(ResultHandle pipelineResult) throws Exception {
    if (this.delegate != null) {
      return this.delegate.preprocess(pipelineResult);
    }

    // remembered so that execute can use the preprocessed statement
    this.currentCursor = pipelineResult;
    return null;
  }

  @Override
  public ResultSet2 execute(ResultHandle statement, ParamList values, int batchesRemaining) throws Exception {
    QueryRef pipeline = statement.getQuery();
    ExprParser select = this.currentCursor == null ? pipeline.getStatement() : this.currentCursor.getQuery().getStatement();
    // CREATE writes the header line, INSERT appends a row, SELECT
    // reads the whole file except on sys_sqlinfo, and DROP deletes the file; all other cases
    // report one updated row.
    if (select.getCreateTable() != null) {
      writeHeaderRow(select.getCreateTable());
    }
    else if (select.getInsert() != null) {
      writeRows(values);
    }
    else if (select.getSelect() != null && !StringUtils.equalsIgnoreCase(select.getSelect().getTableName(), "sys_sqlinfo")) {
      return readCsvRows();
    }
    else if (select.getDropTable() != null || select.getQueryType() == QueryType.DROP) {
      closeWriter();
      deleteFile(fileName);
    }
    return new UpdateCountResultSet(1);
  }

  @Override
  public void reset() throws Exception {

  }

  @Override
  public void open() throws Exception {
    // The file name falls back from the explicit setter to the filename property, then to
    // _connection.
    if (StringUtils.isEmpty(fileName)) {
      fileName = this.options.getProperty("filename");
    }
    if (StringUtils.isEmpty(fileName)) {
      fileName = this.options.getProperty("_connection");
    }
    outputBom = options.getBoolean("OutputBom", true);
    String temp = this.options.getProperty("delimiter");
    if (StringUtils.isEmpty(temp)) {
      temp = ",";
    }
    // The names tab, semicolon and comma are accepted in any case as aliases; any other value is
    // used as the delimiter literally.
    if (temp.equalsIgnoreCase("tab")) {
      temp = "\t";
    }
    if (temp.equalsIgnoreCase("semicolon")) {
      temp = ";";
    }
    if (temp.equalsIgnoreCase("comma")) {
      temp = ",";
    }
    this.delimiter = temp;
  }

  @Override
  public void close() throws Exception {
    closeWriter();
  }

  @Override
  public Connection3 getDelegate() throws Exception {
    return this.delegate;
  }

  @Override
  public void closeStatement(ResultHandle statement) throws Exception {

  }

  private void writeHeaderRow(CreateTableStatement tableDef) throws Exception {
    // An existing file is left unchanged and no header is written; without IF NOT EXISTS this is
    // an error.
    if (StringUtils.exists(fileName)) {
      if (!tableDef.isIfNotExists()) {
        throw ErrorFactory5.create(ErrorCategory.DATA_SOURCE, "csv", new Object[] {
          "Table already exists"
        });
      }
      return;
    }
    ColumnList defs = tableDef.getColumns();
    Vector columns = new Vector();
    for (int i = 0; i < defs.size(); i++) {
      ColumnDefinition column = (ColumnDefinition)defs.get(i);
      columns.add(column.name);
    }
    String line = StringUtils.toDelimitedText(columns, delimiter, false) + "\r\n";
    writeText(line, true);
  }

  private int writeRows(ParamList values) throws Exception {
    int rowCount = 0;
    // All parameter values form a single row; null parameters write an empty row.
    rowCount = values == null ? 0 : values.size();
    Vector columns = new Vector();
    for (int i = 0; i < rowCount; i++) {
      columns.add(values.get(i).getValue());
    }
    String line = StringUtils.toDelimitedText(columns, delimiter, false) + "\r\n";
    writeText(line, true);
    return 1;
  }

  private ResultSet2 readCsvRows() throws Exception {
    InputStream fis = CipherStreams.openInputStream(EncryptionKeyHolder.EMPTY, this.fileName, 2);
    skipBom(fis);
    BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
    try {
      String line = reader.readLine();
      String[] fields = StringUtils.split(line, delimiter);
      // add the columns
      ColumnSpec[] columns = new ColumnSpec[fields.length];
      for (int j = 0; j < fields.length; j++) {
        columns[j] = new ColumnSpec(j, (String)null, (String)null, (String)null, (String)null, fields[j], fields[j], java.sql.Types.VARCHAR, java.sql.Types.VARCHAR, 255, 0, 0, false, false, false, false, false, false, false, (String)null, (String)null, (List)null);
      }

      // read the rest of the file after the header, in 4096-character chunks
      StringBuilder text = new StringBuilder();
      char[] buffer = new char[4096];
      int n;
      while ( (n = reader.read(buffer, 0, buffer.length)) != -1) {
        text.append(buffer, 0, n);
      }

      // each record is a row with one field per column; missing fields are null
      ResultSetCursor rows = new ResultSetCursor(columns, options.getOutputConverters());
      for (String[] record : CsvTableFunction.parse(text.toString(), delimiter.charAt(0))) {
        rows.addRow(java.util.Arrays.copyOf(record, columns.length, Object[].class));
      }
      return rows;
    }
    finally {
      try {
        if (reader != null) {
          reader.close();
        }
      }
      catch (Exception closeEx) {
      }
    }
  }

  private void deleteFile(String fileName) throws Exception {
    synchronized (lock) {
      if (StringUtils.exists(fileName)) {
        StringUtils.deleteFile(fileName);
      }
    }
  }

  private void openWriter(String fileName, boolean includeBom) throws Exception {
    synchronized (lock) {
      if (writer == null) {
        final boolean fileExists = StringUtils.exists(fileName);
        OutputStream fos = CipherStreams.openOutputStream(EncryptionKeyHolder.EMPTY, fileName, 2, true);
        // The BOM is written only when the file is new, so appending to an existing file never
        // inserts a second mark.
        if (includeBom && !fileExists) {
          fos.write(utf8Bom);
        }
        OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
        writer = new BufferedWriter(osw);
      }
    }
  }

  private void writeText(String text, boolean showTime) throws Exception {
    synchronized (lock) {
      if (writer == null) {
        openWriter(fileName, outputBom);
      }
      if (text != null) {
        writer.write(text);
        // Output is flushed when showTime is set (each line the statements write); otherwise data
        // is written when the writer closes.
        if (showTime) {
          writer.flush();
        }
      }
    }
  }

  private void closeWriter() throws Exception {
    synchronized (lock) {
      if (writer != null) {
        writer.close();
      }
      writer = null;
    }
  }

}
