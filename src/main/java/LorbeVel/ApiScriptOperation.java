package LorbeVel;

public class ApiScriptOperation extends SchemaGenerator implements AuthUrlAware {

  @Override
  public void configure(ConfigSession state) throws ConnectorException {
    this.init(state);

    // Forces schema creation before writing the schema.
    connection.checkPermission("createschema", "CreateSchema");

    this.operationName = "apisadoExecuteJSONGet";
    super.writeSchema(state);
  }

  @Override
  protected void writeHeader(ColumnSpec[] selectedColumns, String table, boolean charactersOnly) throws ODataException {
    super.writeHeader(selectedColumns, table, charactersOnly);

    String[] headerNames = StringUtils.getArray(properties, "scriptheaders:name");
    String[] headerValues = StringUtils.getArray(properties, "scriptheaders:value");

    // Names and values pair by index, so the two lists must be equally long.
    if (headerNames.length != headerValues.length)
      throw ErrorFactory2.wrap(new DataSourceException("Number of script header names does not match number of script header values."));
    for (int i = 0; i < headerNames.length; ++i)
      output.append("  <api:set attr=\"").append(headerNames[i]).append("\" ").append("value=\"").append(headerValues[i]).append("\" />\n");
  }

  @Override
  public String getAuthUrl() {
    return "";
  }

}
