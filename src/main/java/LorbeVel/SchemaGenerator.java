package LorbeVel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generates a schema file for a JSON resource from the columns that were found.
 */
public class SchemaGenerator extends JsonBaseTable implements Authenticator,
        RequestConfigurer  {
    /**
     * Names of the column attributes written to the schema.
     */
    private static final String columnAttributes[] = {
            "ColumnName", "DataTypeName", "References", "other:xPath",
            "other:valueFormat", "other:pushElementName" };
    /**
     * Collected column parameters used to build the schema.
     */
    private ArrayList<ConnectionProperties> columns = new ArrayList<ConnectionProperties>();
    /**
     * Maximum value width for each attribute.
     */
    private HashMap<String, Integer> columnIndex = new HashMap<String, Integer>();

    /**
     * Output for the resource's schema.
     */
    protected StringBuilder output = new StringBuilder();

    /**
     * Stream used to write output to a file.
     */
    private OutputStream fileStream;

    protected String operationName = "jsonproviderGet";

    /**
     * Generates the schema with the help of the parameters passed.
     *
     * @param context The command processing context.
     * @throws ODataException The exception that is thrown due to an error.
     */
    @Override
    public void configure(final ConfigSession context)
            throws ConnectorException {

        init(context);
        // Permission is checked before anything else runs, so an unpermitted call creates no
        // output.
        connection.checkPermission("createschema", "CreateSchema");
        try {
            // Check for backwards compatibility mode
            boolean isBackwardsCompatibilityMode = StringUtils.toBoolean(this.properties.get("BackwardsCompatibilityMode"), false);

            if (isBackwardsCompatibilityMode) {
                this.writeLegacySchema(context);

            } else {
                this.writeSchema(context);

            }

        } finally {
            // Closed on every path, including errors, because openOutput may have opened a file;
            // close failures are ignored so they don't hide the original error.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Legacy layout: it needs a JSONPath and writes it as RepeatElement, with column names left as
     * found.
     */
    public void writeLegacySchema(final ConfigSession context)
            throws ODataException {
        // Validate the required properties.
        validateProperties(this.properties, false);

        // Extract other common properties.
        String method = StringUtils.defaultIfEmpty(this.properties.get("Method"), "GET").toUpperCase();
        String data = this.properties.get("Data");
        String contentType = this.properties.get("ContentType");
        String tableName = this.properties.get("TableName");
        boolean writeToFile = StringUtils.toBoolean(this.properties.get("WriteToFile"), true);
        String root = this.connection.getLocation();

        checkLocation(writeToFile, root);

        // Read the URI and extract columns and schema.
        this.properties.set("table", tableName);
        context.runQuery(new JsonDataSource(), this.properties, this);
        ColumnSpec[] columns = generateColumns(tableName);
        // Must run before writeHeader; formatAttr reads the widths measured here and fails on a
        // missing entry.
        measureColumns(columns);

        writeHeader(columns, tableName, false); //not generatescript

        // Write non-column attributes.
        output.append("  <api:set attr=\"BackwardsCompatibilityMode\" value=\"")
                .append(escapeAttr(this.properties.get("BackwardsCompatibilityMode")))
                .append("\" />\n");
        output.append("  <api:set attr=\"uri\" value=\"")
                .append(formatUri(this.properties.get("URI")))
                .append("\" />\n\n");
        output.append("  <!-- Column XPaths are relative to a RepeatElement that splits the JSON into rows. -->\n");
        output.append("  <api:set attr=\"RepeatElement\" value=\"")
                .append(escapeAttr(this.properties.get("JSONPath")))
                .append("\" />\n\n");

        writeOperations(method, data, contentType);

        output.append("</api:script>");

        // Output is opened only after the whole script is built, so a failure earlier leaves no
        // partial file.
        openOutput(tableName, writeToFile, root);

        // Write the schema file.
        finish(context, tableName);
    }

    /**
     * Current layout: metadata may supply JSONPath and parent table settings, and column names are
     * sanitized.
     */
    public void writeSchema(final ConfigSession context)
            throws ODataException {
        // Validate the required properties.
        validateProperties(this.properties, true);

        String method = StringUtils.defaultIfEmpty(this.properties.get("Method"), "GET").toUpperCase();;
        String data = this.properties.get("Data");
        String contentType = this.properties.get("ContentType");
        String tableName = this.properties.get("TableName");
        boolean writeToFile = StringUtils.toBoolean(this.properties.get("WriteToFile"), true);
        String root = this.connection.getLocation();

        checkLocation(writeToFile, root);

        // Read the URI and extract columns and schema.
        this.properties.set("table", tableName);
        context.runQuery(new JsonDataSource(), this.properties, this);
        ColumnSpec[] columns = generateColumns(tableName);
        measureColumns(columns);

        // Check for XPath from metadata.

        String metadataXPath = null;
        String metadataParentTableName = null;
        String metadataParentTablePath = null;
        // Metadata is optional; on any failure the JSONPath property is used and no parent table
        // settings are written.
        try {
            EntityMetadata entityMetadata = ConfigLoader.loadTableMetadata(connection, null, null, tableName, false, false);
            metadataXPath = entityMetadata.get("jsonpath");
            metadataParentTableName = entityMetadata.get("parenttablename");
            metadataParentTablePath= entityMetadata.get("parenttablepath");
        } catch (Exception caseIgnored) {
            //ignored - we can't do much
        }

        String optionsStr = StringUtils.defaultIfEmpty(this.properties.get("generateschemaoptions"), "");
        optionsStr = optionsStr.toUpperCase();

        ArrayList<String> options = new ArrayList<String>();
        // Options are compared in upper case, so "omituri" and "OMITURI" act the same.
        String[] sep = StringUtils.split(optionsStr, ",");

        for( int i=0; i< sep.length; i++){
            options.add(sep[i]);
        }

        writeHeader(columns, tableName, true);


        // Write non-column attributes.

        // Write the JSONFormat if not JSON
        boolean isJsonRows = false;
        // An empty JSONFormat counts as "JSON" and writes nothing; only other formats get a
        // JSONFormat line.
        if (!StringUtils.defaultIfEmpty(this.properties.get("JSONFormat"),"JSON").toUpperCase().equals("JSON")) {
            output.append("  <api:set attr=\"JSONFormat\" value=\"")
                    .append(this.properties.get("JSONFormat"))
                    .append("\" />\n");
            isJsonRows = this.properties.get("JSONFormat").toUpperCase().equals("JSONROWS");
        }
        // JSONROWS omits DataModel; every other format writes it, even when DataModel is unset.
        if (!isJsonRows){
            output.append("  <api:set attr=\"DataModel\" value=\"")
                    .append(this.properties.get("DataModel"))
                    .append("\" />\n");
        }

        //write the URI unless it is omitted
        if (!options.contains("OMITURI") ) {
            output.append("  <api:set attr=\"URI\" value=\"")
                    .append(formatUri(this.properties.get("URI")))
                    .append("\" />\n");
        }
        output.append("\n");

        //write the JSONPath, preferring the metadata's
        String xPath = "";

        // The metadata's JSONPath wins over the property whenever it is non-empty.
        if(StringUtils.isNullOrEmpty(metadataXPath)) {
            xPath = StringUtils.defaultIfEmpty(this.properties.get("JSONPath"), "");

        } else {
            xPath = metadataXPath;
        }
        output.append("  <api:set attr=\"JSONPath\" value=\"")
                .append(escapeAttr(xPath))
                .append("\" />\n");

        //Write the parent table name
        if (!StringUtils.isNullOrEmpty(metadataParentTableName)){
            output.append("  <api:set attr=\"ParentTableName\" value=\"")
                    .append(escapeAttr(metadataParentTableName))
                    .append("\" />\n");
        }

        //Write the parent table path
        if (!StringUtils.isNullOrEmpty(metadataParentTablePath)){
            output.append("  <api:set attr=\"ParentTablePath\" value=\"")
                    .append(escapeAttr(metadataParentTablePath))
                    .append("\" />\n");
        }
        output.append("\n");
        writeOperations(method, data, contentType);

        output.append("</api:script>");

        openOutput(tableName, writeToFile, root);

        // Write the schema file.
        finish(context, tableName);
    }


    /**
     * Writes the beginning of the file as well as column specifications.
     *
     * @param columnSpecs The columns to write out.
     */
    protected void writeHeader(final ColumnSpec[] columnSpecs,
                               final String tableName, final boolean ggenerateSchemaResult) throws ODataException {
        output.append(
                "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n\n")
                .append(
                        "  <!-- See Column Definitions to specify column behavior and use XPaths to extract column values from JSON. -->\n")
                .append(
                        "  <api:info title=\"")
                .append(escapeXml(tableName))
                .append(
                        "\" desc=\"Generated schema file.\" xmlns:other=\"http://apiscript.com/ns?v1\">\n")
                .append(
                        "    <!-- You can modify the name, type, and column size here. -->\n");

        for (ColumnSpec column : columnSpecs) {
            writeColumn(column, ggenerateSchemaResult);
        }

        output.append("  </api:info>\n\n");
    }

    /**
     * Writes the specification of a column.
     *
     * @param columnSpec The column's definition.
     */

    private void writeColumn(final ColumnSpec columnSpec, boolean generateSchemaResult) {
        String columnName;
        // The current layout sanitizes column names; the legacy layout writes them unchanged.
        if(generateSchemaResult){
            columnName = StringUtils.sanitizeName(columnSpec.getColumn(),false,true);
        } else {
            columnName = columnSpec.getColumn();
        }
        output.append("    <attr").append (formatAttr(
                "ColumnName", columnName, "name"));
        output.append(
                formatAttr("DataTypeName",
                        TypeMapper2.toSqlTypeName(columnSpec.getDataType()), "xs:type"));
        String[] columnSizes = ConfigLoader.getColumnSizes(columnSpec);
        output.append(
                formatAttr("ColumnSize", columnSizes[0],
                        "columnsize"))
                .append(
                        formatAttr("precision", columnSizes[1],
                                "precision"))
                .append(
                        formatAttr("scale", columnSizes[2],
                                "scale"));

        // The readonly value comes from isCaseSensitive, and the padded spaces keep both variants
        // the same width.
        if (columnSpec.isCaseSensitive()) {
            output.append(" readonly=\"true\"  ");
        } else {
            output.append(" readonly=\"false\" ");
        }
        if(generateSchemaResult) {
            // Mark key columns.
            if (columnSpec.isFixedScale()) {
                output.append(" key=\"true\" ");
            } else {
                // Blank padding the same width as the key attribute keeps later columns aligned.
                output.append("            ");
            }
        }
        output.append(attr("other:xPath",
                columnSpec.lookup("xPath")));

        if (generateSchemaResult ) {
            output.append(formatAttr("References",
                    columnSpec.getDefaultValue(), "references"));


            output.append(attr("other:pushElementName", columnSpec.lookup("pushElementName")));
        } else {
            output.append(attr("other:valueFormat",
                    columnSpec.lookup("valueFormat")));
        }
        output.append(" />\n");
    }

    private void writeOperations(final String method, final String data, final String contentType) {
        output.append(
                "  <!-- The GET method corresponds to SELECT. Here you can override the default processing of the SELECT statement. The results of processing are pushed to the schema's output. See SELECT Execution for more information. -->\n")
                .append("  <api:script method=\"GET\">\n")
                .append("    <api:set attr=\"method\" value=\"")
                .append(escapeAttr(method)).append("\"/>\n");

        // The content type is written only together with data; without data neither line appears.
        if (!StringUtils.isNullOrEmpty(data)) {
            if (!StringUtils.isNullOrEmpty(contentType)) {
                output.append("    <api:set attr=\"contenttype\" value=\"")
                        .append(escapeAttr(contentType)).append("\"/>\n");
            }

            output.append("    <api:setc attr=\"data\">")
                    .append(StringUtils.xmlEncode(data))
                    .append("</api:setc>\n");
        }

        // Only GET passes results through; POST, MERGE and DELETE blocks throw code 500 before
        // pushing.
        output.append("    <api:call op=\"").append(this.operationName).append("\">\n")
                .append("      <api:push/>\n").append("    </api:call>\n")
                .append("  </api:script>\n\n")
                .append(
                        "  <!-- To add support for INSERTS please see the INSERT Execution page within the help for further information and examples. -->\n")
                .append("  <api:script method=\"POST\">\n")
                .append("    <api:set attr=\"method\" value=\"POST\"/>\n")
                .append("    <api:call op=\"").append(this.operationName).append("\">\n")
                .append(
                        "      <api:throw code=\"500\" desc=\"Inserts are not currently supported.\"/>\n")
                .append("      <api:push/>\n").append("    </api:call>\n")
                .append("  </api:script>\n\n")
                .append(
                        "  <!-- To add support for UPDATES please see the UPDATE Execution page within the help for further information and examples. -->\n")
                .append("  <api:script method=\"MERGE\">\n")
                .append("    <api:set attr=\"method\" value=\"PUT\"/>\n")
                .append("    <api:call op=\"").append(this.operationName).append("\">\n")
                .append(
                        "      <api:throw code=\"500\" desc=\"Updates are not currently supported.\"/>\n")
                .append("      <api:push/>\n").append("    </api:call>\n")
                .append("  </api:script>\n\n")
                .append(
                        "  <!-- To add support for DELETES please see the DELETE Execution page within the help for further information and examples. -->\n")
                .append("  <api:script method=\"DELETE\">\n")
                .append("    <api:set attr=\"method\" value=\"DELETE\"/>\n")
                .append("    <api:call op=\"").append(this.operationName).append("\">\n")
                .append(
                        "      <api:throw code=\"500\" desc=\"Deletes are not currently supported.\"/>\n")
                .append("      <api:push/>\n").append("    </api:call>\n")
                .append("  </api:script>\n\n");
    }

    private void finish(final ConfigSession context, final String tableName) throws ODataException {
        // With no stream open, the schema is returned as FileData output instead.
        if (fileStream == null) {
            context.setOutput("FileData", StringUtils.toFileData(output.toString()));
        } else {

            try {
                CipherStreams.writeString(fileStream, output.toString(), "utf-8");
            } catch (IOException e) {
                throw ExceptionWrapper.wrap(e);
            }
        }

        context.setOutput("result", "Success");
        context.addMessage("Schema: " + tableName + ".rsd",
                "The schema was created.");
    }

    /**
     * Escapes a value twice for use in XML.
     *
     * @param value The value to escape.
     * @return An escaped value.
     */
    private String escapeXml(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return value;
        }

        value = StringUtils.xmlEncode(value);
        value = StringUtils.xmlEncode(value);

        return value;
    }

    /**
     * Escapes values to be used as XML attribute values.
     *
     * @param value The value to escape.
     * @return An escaped value.
     */
    private String escapeAttr(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return value;
        }

        value = StringUtils.xmlEncode(value);
        // Backslashes are escaped before brackets so the backslashes added for "[" and "]" are not
        // doubled.
        value = value.replace("\\", "\\\\");
        value = value.replace("[", "\\[");
        value = value.replace("]", "\\]");

        return value;
    }

    /**
     * Returns a string that represents the attribute. Starts with a space.
     *
     * @param name  The name of the attribute.
     * @param value The value that goes inside the quotes.
     * @return A string that represents the attribute.
     */
    private String attr(String name, final String value) {
        return formatAttr(name, value, name);
    }

    /**
     * Returns a string that represents the attribute. Starts with a space.
     *
     * @param name  The name of the column. Used as tracking for the max length.
     * @param value The value that goes inside the quotes.
     * @return A string that represents the attribute.
     */
    private String formatAttr(String name, final String value,
                              String attributeName) {
        // Throws if the name was never measured; a width of 0 means no column had a value, so the
        // attribute is dropped.
        int width = columnIndex.get(name);

        if (width == 0) {
            return "";
        }

        // Starting spaces
        StringBuilder attr = new StringBuilder(" ");

        // Include the value?
        String escapedValue = escapeXml(value);
        int i = 0;

        if (!StringUtils.isNullOrEmpty(escapedValue)) {
            if (name.length() > 0) {
                attr.append(attributeName).append("=\"")
                        .append(escapedValue).append("\"");
            }

            i = escapedValue.length();
        } else {
            // An empty value still fills the width of name="value" (name plus =, and two quotes)
            // so columns stay aligned.
            width += attributeName.length() + 3;
        }

        // Add the padding.
        for (; i < width; i++) {
            attr.append(" ");
        }

        return attr.toString();
    }

    /**
     * Separates URIs in a list of URIs and escapes the entire string.
     *
     * @param uri The URIs to format.
     * @return A string that represents the attribute.
     */
    private String formatUri(String uri) {
        // Multiple URIs are rejoined with commas whatever separator they were split on.
        String[] uris = StringUtils.split(uri, uriSeparator);
        StringBuilder output = new StringBuilder();

        // Return separate elements for columns.
        for (int i = 0; i < uris.length; i++) {
            if (i > 0) {
                output.append(",");
            }

            if (FileUriUtils.isLocalPath(uris[i])) {
                // Local paths get forward slashes and are not URI-encoded.
                output.append(uris[i].replace("\\", "/"));
            } else if (uris[i].startsWith("file://")) {
                output.append("file://").append(
                        StringUtils.encodeUri(uris[i]
                                .substring(7)));
            } else {
                output.append(StringUtils.encodeUri(uris[i]));
            }
        }

        return escapeAttr(output.toString());
    }

    /**
     * Opens the output file or destination.
     *
     * @param tableName   The name of the table.
     * @param writeToFile True if we should write to a file.
     * @param root        The root location.
     * @throws ODataException If the output could not be opened.
     */
    private void openOutput(final String tableName, final boolean writeToFile,
                            final String root)
            throws ODataException {
        // FileName overrides the default, which is the sanitized table name plus ".rsd", resolved
        // under root.
        String fileName = StringUtils.combinePath(root,
                StringUtils.defaultIfEmpty(this.properties.get("FileName"),
                        StringUtils.sanitizeName(tableName, false, true) + ".rsd"));

        if (writeToFile) {
            // Canonical paths resolve ".." and links, so a FileName can't point outside the
            // Location folder.
            if (!isWithinRoot(root, fileName)) {
                throw ErrorFactory2.wrap(new DataSourceException(
                        ErrorCategory.DATA_SOURCE,
                        327683,
                        "The FileName must refer to a file inside the folder given by the 'Location' connection property."));
            }
            try {
                fileStream = CipherStreams.openFile(this.context, fileName,
                        2, false);
            } catch (IOException e) {
                throw ExceptionWrapper.wrap(e);
            }
        } else {
            fileStream = (OutputStream) this.context.getObject("stream:FileStream");
        }
    }

    /**
     * Returns whether the file lies inside the root location.
     *
     * @param root     The root location.
     * @param fileName The file name.
     * @return True if the file lies inside the root location.
     */
    private static boolean isWithinRoot(final String root, final String fileName) {
        try {
            String base = new File(root).getCanonicalPath();
            String target = new File(fileName).getCanonicalPath();
            // The trailing separator keeps a sibling folder like "/data2" from matching root
            // "/data".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException ex) {
            // Paths that can't be resolved are treated as outside the root.
            return false;
        }
    }

    /**
     * Checks to see if have been pointed to a location when generating schema.
     *
     * @param writeToFile True if we should write to a file.
     * @param root        The root location.
     * @throws ODataException If the correct information was not set.
     */
    private void checkLocation(final boolean writeToFile, final String root)
            throws ODataException {
        // Writing to a file needs a Location and disk permission; returning the data needs
        // neither.
        if (writeToFile) {
            if (StringUtils.isNullOrEmpty(root)) {
                throw ErrorFactory2.wrap(new DataSourceException(
                        ErrorCategory.DATA_SOURCE,
                        327683,
                        StringUtils
                                .format(
                                        "The connection property '{0}' must be specified.",
                                        "Location")));
            }

            connection.checkPermission("diskio", "CreateSchema");
        }
    }

    /**
     * Returns the storage location for this generator.
     *
     * @return An empty string.
     */
    @Override
    public String getAuthUrl() {
        return "";
    }

    private void validateProperties(final Parameters properties, final boolean isStrictMode) throws ODataException {

        if (StringUtils.isNullOrEmpty(properties.get("uri"))) {
            throw ErrorFactory2.wrap(new DataSourceException(
                    ErrorCategory.DATA_SOURCE,
                    327683,
                    "A URI must be specified using the connection property or procedure parameter."));

        }

        // JSONPath is required only in legacy mode; in the current mode metadata may supply it.
        if (!isStrictMode && StringUtils.isNullOrEmpty(properties.get("jsonpath"))) {
            throw ErrorFactory2.wrap(new DataSourceException(
                    ErrorCategory.DATA_SOURCE,
                    327683,
                    "When BackwardsCompatibilityMode=true, JSONPath must be specified using the connection property or procedure parameter."));

        }
    }

    @Override
    public void configure(final ConnectionProperties properties) throws ODataException {
        // Store the column parameters for schema generation.
        columns.add(properties);
    }


    /**
     * Generates the columns for the most recent query.
     *
     * @param tableName The name of the table to generate.
     * @return The parsed columns from the most recent query.
     * @throws ODataException If no columns were found.
     */
    private ColumnSpec[] generateColumns(final String tableName)
            throws ODataException {
        // Build columns using the query's columns.
        SysMetadataConnection genericConnection = new SysMetadataConnection(
                connection, null);
        ColumnSpec[] columns = genericConnection.buildColumns(tableName,
                this.columns, false);

        // Ensure some columns were found.
        if (columns.length == 0) {
            // Fails when no columns are found rather than write a schema with no columns.
            throw ErrorFactory2
                    .wrap(new DataSourceException(
                            ErrorCategory.METADATA,
                            "No columns were able to be identified when generating the schema.  Please ensure the URI maps to a valid JSON document and that the JSONPath is correct."));
        }

        return columns;
    }

    /**
     * Determines the maximum lengths of properties for columns.
     *
     * @param columns The columns to measure.
     */
    private void measureColumns(final ColumnSpec[] columns) {
        // Check all columns for max length.
        for (ColumnSpec column : columns) {
            measureColumn("ColumnName", column.getColumn());
            measureColumn("DataTypeName",
                    TypeMapper2.toSqlTypeName(column.getDataType()));
            // Widths are measured on XML-escaped text, the same form formatAttr writes.
            measureColumn("ColumnSize", column.getPrecision() + "");
            measureColumn("precision", column.getScale() + "");
            measureColumn("scale", column.getRadix() + "");
            measureColumn("other:xPath",
                    column.lookup("xPath"));
            measureColumn("other:valueFormat",
                    column.lookup("valueFormat"));
            measureColumn("References", column.getDefaultValue());
            measureColumn("other:pushElementName", column.lookup("pushElementName"));
        }
    }

    /**
     * Sets the maximum length of a property.
     *
     * @param name  The name of the property.
     * @param value The value of the property.
     */
    private void measureColumn(final String name, final String value) {
        // Every name is registered at 0 even when the value is null, so formatAttr finds an entry
        // for it.
        if (!columnIndex.containsKey(name)) {
            columnIndex.put(name, 0);
        }

        if (value == null) {
            return;
        }

        int length = escapeXml(value).length();
        if (length > columnIndex.get(name)) {
            columnIndex.put(name, length);
        }
    }
}
