package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Builds a table schema from a sample of JSON: rows are parsed, column types are inferred per row,
 * and the resulting columns are written back to the config as schema entries.
 */
public class JsonSchemaGenerator extends DataRequest implements Authenticator ,ParameterValidator, SessionListener2
{
    public static String resourceColumnName = "_ResourceURI";

    private TypeTracker typeTracker;
    @Override
    public String getAuthUrl() {
        return "";
    }

    boolean rowScanTypeDetection = true;
    char pathDelimiter = '.';
    int rowScanDepth = 0;
    boolean supportNativeDataType;
    ArrayList<String> excludedColumnPaths = new ArrayList<>();
    private boolean escapeXPathCharacters = false;

    /**
     * Codes set by configure from the DataModel and JSONFormat properties; any other name throws
     * there, so only the listed values occur.
     */
    int dataModel = 0; // 0 DOCUMENT, 1 FLATTENEDDOCUMENTS, 2 RELATIONAL
    int jsonFormat = 0; // 0 JSON, 1 JSONROWS, 2 LDJSON
    String parentTableName = "";
    String keyColumnName = "";
    String columnPrefixDelimiter = ":";

    Hashtable repeatElementNameMap = new Hashtable();


    @Override
    public void configure(ConfigSession config) throws ConnectorException {
        SchemaAccess access = (SchemaAccess) config.getObject("connection");

        TypeConfig typeConfig = TypeConfig.createDefault();

        typeConfig.inferTypes = true;
        typeConfig.platformDateTime = StringUtils.getBoolean(access.getProperty("EnablePlatformDateTimeParsing"), true);

        typeTracker = new TypeTracker(typeConfig);
        // Any scheme other than "rowscan" leaves inference running, but processRow then forces
        // every column to string.
        rowScanTypeDetection = StringUtils.isEqual(StringUtils.getStringOr(config.getProperty("TypeDetectionScheme"), "rowscan"), "rowscan");
        supportNativeDataType = StringUtils.getBoolean(config.getProperty("SupportNativeDataType"), false);

        // Names are upper-cased first, so "relational" and "Relational" are both accepted.
        String dataModelName = StringUtils.getStringOr(config.getProperty("DataModel"), "DOCUMENT").toUpperCase();
        if (dataModelName.equals("DOCUMENT")) {
            dataModel = 0;
        } else if (dataModelName.equals("FLATTENEDDOCUMENTS")) {
            dataModel = 1;
        } else if (dataModelName.equals("RELATIONAL")) {
            dataModel = 2;
        } else {
            throw ErrorFactory2.create(new DataSourceException(ErrorCategory.METADATA,
                    327683, "Invalid DataModel specified: " + dataModelName));
        }

        {
            String value = StringUtils.getStringOr(config.getProperty("JSONFormat"), "JSON").toUpperCase();
            if (value.equals("JSON")) {
                jsonFormat = 0;
            } else if (value.equals("JSONROWS")) {
                jsonFormat = 1;
            } else if (value.equals("LDJSON")) {
                jsonFormat = 2;
            } else {
                throw ErrorFactory2.create(new DataSourceException(ErrorCategory.METADATA,
                        327683, "Invalid JSONFormat specified: " + value));
            }
        }

        // Keys are the configured paths and values the property names; only non-empty properties
        // are entered.
        Hashtable errorMap = new Hashtable();
        if (!StringUtils.isEmpty(config.getProperty("resultcodexpath"))) {
            errorMap.put(config.getProperty("resultcodexpath"), "resultcodexpath");
        }
        if (!StringUtils.isEmpty(config.getProperty("resultsuccesscode"))) {
            errorMap.put(config.getProperty("resultsuccesscode"), "resultsuccesscode");
        }
        if (!StringUtils.isEmpty(config.getProperty("errormsgxpath"))) {
            errorMap.put(config.getProperty("errormsgxpath"), "errormsgxpath");
        }

        // Caps how many rows processRow inspects; zero or a negative value scans every row.
        rowScanDepth = StringUtils.getIntOr(config.getProperty("RowScanDepth"), 100);
        // Only the first character is used, so a value like "::" gives ':'; an empty string would
        // throw at charAt(0).
        pathDelimiter = StringUtils.getStringOr(config.getProperty("pathdelimiter"), ".").charAt(0);
        parentTableName = config.getProperty("parenttablename");
        keyColumnName = StringUtils.getStringOr(config.getProperty("keycolumnname"), "_id");
        columnPrefixDelimiter = StringUtils.getStringOr(config.getProperty("columnprefixdelimiter"), ":");
        escapeXPathCharacters = StringUtils.toBoolean(config.getProperty("escapexpathcharacters"), false);

        boolean hasRepeatElement = false;
        // JSONROWS uses a row-oriented stream handler; every other format uses the document
        // handler, so exactly one of resultHandler or responseHandler is set here.
        if (jsonFormat == 1) {
            resultHandler = new JsonStreamRow(config);
            resultHandler.setRowHandler(this);
            resultHandler.setColumnMap(errorMap);
            resultHandler.setColumnRepeatPath(config.getProperty("columnspath"));
            resultHandler.setColumnPath(config.getProperty("columnnamepath"));
            resultHandler.setNestedPath(config.getProperty("rowvaluepath"));
            resultHandler.setRowPath(config.getProperty("rowspath"));
            resultHandler.addStringValue(StringUtils.getStringOr(config.getProperty("qualifycolumns"), "none"));
            resultHandler.addIntValue(StringUtils.getIntOr(config.getProperty("dropprefixcount"), 0));
            resultHandler.addNumberValue(StringUtils.getIntOr(config.getProperty("flattenrowlimit"), 0));
            resultHandler.initParser();
        } else {

            /**
             * Initialization of JSON Parser
             */
            responseHandler = new JsonXmlHandler(config);
            responseHandler.setListener(this);
            responseHandler.setWhitespaceMode(false);
            responseHandler.setSeparator(pathDelimiter);
            responseHandler.setBuilderRoot(StringUtils.getStringOr(config.getProperty("qualifycolumns"), "none"));
            responseHandler.setDepth(StringUtils.getIntOr(config.getProperty("dropprefixcount"), 0));
            responseHandler.setLimit(StringUtils.getIntOr(config.getProperty("flattenrowlimit"), 0));
            responseHandler.setAutoEmit(StringUtils.getBoolean(config.getProperty("pushrowsfornullrepeat"), true));
            responseHandler.setTrimText(escapeXPathCharacters);
            ((JsonXmlHandler) this.responseHandler).addHandler(NullHandlingMode.EMPTY_AGGREGATE);
            ((JsonXmlHandler) this.responseHandler).setOutputMode(dataModelName);
            ((JsonXmlHandler) this.responseHandler).setAddIds(StringUtils.getBoolean(config.getProperty("pushkeycolumn"), true));
            ((JsonXmlHandler) this.responseHandler).tryRecordPath(keyColumnName);
            ((JsonXmlHandler) this.responseHandler).findRepeatPath(StringUtils.getStringOr(config.getProperty("prefixcolumns"), "NONE"));
            ((JsonXmlHandler) this.responseHandler).setKeySeparator(columnPrefixDelimiter);
            ((JsonXmlHandler) this.responseHandler).setParentKey(parentTableName);
            ((JsonXmlHandler) this.responseHandler).resolveParentKey(StringUtils.getStringOr(config.getProperty("parenttablepath"), ""));
            ((JsonXmlHandler) this.responseHandler).setMaxDepth(StringUtils.getIntOr(config.getProperty("FlattenArrays"), 0));
            ((JsonXmlHandler) this.responseHandler).setTopLevel(StringUtils.getBoolean(config.getProperty("FlattenObjects"), true));
            ((JsonXmlHandler) this.responseHandler).setFlattenTypes(StringUtils.getStringOr(config.getProperty("tableidentificationoptions"), ""));
            ((JsonXmlHandler) this.responseHandler).setRootKey(StringUtils.getStringOr(config.getProperty("roottablename"), "json"));
            ((JsonXmlHandler) this.responseHandler).setAcceptContentType(StringUtils.getStringOr(config.getProperty("acceptcontenttype"), ""));
            ((JsonXmlHandler) this.responseHandler).setTracking(supportNativeDataType);
            if (jsonFormat == 2) {
                responseHandler.setFormat("LDJSON");
            }

            ArrayList<String> repeatPaths = new ArrayList<>();
            for (int i = 0; i < config.getConfig().count("repeatelement"); i++) {
                hasRepeatElement = true;
                repeatPaths.add(config.getPropertyOr("repeatelement", i));

                // For a repeat element ending in the array suffix, the map key is its JSON path
                // and the value is the segment before the last one. With path "/a/b/c" split on
                // '/', the entry holds "b".
                if (StringUtils.getBoolean(config.getProperty("pushrepeatelementname"), false)) {
                    if (StringUtils.getStringOr(config.getPropertyOr("repeatelement", i), "").endsWith(JsonPathHelper.WILDCARD)) {
                        String toJsonPath = JsonPathHelper.toJsonPath(config.getPropertyOr("repeatelement", i));
                        String[] splitString = StringUtils.splitString(toJsonPath, '/');
                        repeatElementNameMap.put(toJsonPath, splitString[splitString.length - 2]);
                    }
                }
            }
            for (int i = 0; i < config.getConfig().count("subrepeatelement"); i++) {
                repeatPaths.add(config.getPropertyOr("subrepeatelement", i));
            }

            if (repeatElementNameMap.size() > 0) {
                this.responseHandler.setNameElements(repeatElementNameMap);
            }

            // The base paths are built once, on the first excluded path, and reused for the rest.
            // Repeat elements come first, the root "/" is the fallback only when none exist, and
            // sub-repeat elements are added last.
            ArrayList<String> basePaths = new ArrayList<>();
            excludedColumnPaths = new ArrayList<>();
            for (int i = 0; i < config.getConfig().count("excludecolumnpaths"); i++) {
                String path = JsonPathHelper.toJsonPath(config.getPropertyOr("excludecolumnpaths", i));
                String partPath = path;

                if (basePaths.size() == 0) {
                    for (int j = 0; j < config.getConfig().count("repeatelement"); j++) {
                        basePaths.add(JsonPathHelper.toJsonPath(config.getPropertyOr("repeatelement", j)));
                    }

                    if (basePaths.size() == 0) {
                        basePaths.add(JsonPathHelper.toJsonPath("/"));
                    }
                    for (int j = 0; j < config.getConfig().count("subrepeatelement"); j++) {
                        basePaths.add(JsonPathHelper.toJsonPath(config.getPropertyOr("subrepeatelement", j)));
                    }
                }

                // Only the first base path that prefixes the excluded path is stripped. An exact
                // match leaves nothing, so the exclusion is dropped; otherwise the delimiter after
                // the base is also cut. With base "/a" and path "/a/b", "b" remains.
                for (String repeatPath : basePaths) {
                    if (!path.startsWith(repeatPath)) {
                        continue;
                    }

                    if (path.length() == repeatPath.length()) {
                        partPath = null;
                    } else {
                        partPath = path.substring(repeatPath.length() + 1); // +1 for path delimiter.
                    }
                    break;
                }

                if (!StringUtils.isEmpty(partPath)) {
                    String result = PathEscaper.escape(partPath, pathDelimiter);
                    // A trailing dot makes an array path match only its children as a prefix. Then
                    // '*' becomes '%' for the wildcard form.
                    if (result.endsWith(JsonPathHelper.WILDCARD)) result += ".";
                    result = StringUtils.replaceLiteral(result, "*", "%");
                    excludedColumnPaths.add(result);
                }
            }

            this.responseHandler.initPaths(repeatPaths);
        }
        runRequest(config, config.getPropertyOr("uri", 0));
        // An error the parser recorded while the source was read is raised only after reading
        // finishes.
        if (this.pendingError != null) throw this.pendingError;
        

        // In JSONROWS format the collected column aliases become the columns.
        if (jsonFormat == 1 && columnNames == null && columnAliases.size() > 0) {
            columnNames = new String[columnAliases.size()];
            int index = 0;
            Enumeration rEnumeration = columnAliases.keys();
            while (rEnumeration.hasMoreElements()) {
                String aliaseName = columnAliases.get((String) rEnumeration.nextElement());
                columnNames[index] = aliaseName;
                typeTracker.inferType(aliaseName, "string");
                index++;
            }
        }


        boolean pushKeyColumn = StringUtils.getBoolean(config.getProperty("pushkeycolumn"), true);
        // In the RELATIONAL model, when no columns were found, key columns are still emitted: one
        // for the repeat element and one parent key named parent table plus key column name.
        if (jsonFormat != 1 && dataModel == 2 && columnNames == null && pushKeyColumn) {
            //Generate 2 columns to be used in relation tables.
            if (hasRepeatElement) {
                config.setProperty("@isschema", "true");
                config.setProperty("TableName", config.getProperty("TableName"));
                config.setProperty("Required", "false");
                config.setProperty("IsReadOnly", "true");
                config.setProperty("IsStandardColumn", "false");
                config.setProperty("Description", "This is a generated column, no description is available.");
                config.setProperty("IsKey", "true");
                config.setProperty("ColumnName", keyColumnName);
                config.setProperty("DataTypeName", "string");
                config.save();
            }

            if (!StringUtils.isEmpty(parentTableName)) {
                config.setProperty("@isschema", "true");
                config.setProperty("TableName", config.getProperty("TableName"));
                config.setProperty("Required", "false");
                config.setProperty("IsReadOnly", "true");
                config.setProperty("IsStandardColumn", "false");
                config.setProperty("Description", "This is a generated column, no description is available.");
                config.setProperty("IsKey", "true");
                config.setProperty("ColumnName", parentTableName + keyColumnName);
                config.setProperty("DataTypeName", "string");
                config.save();
            }
        }
        writeColumns(config);
    }


    @Override
    public void onCommand(ConfigSession session) throws ODataException {
        processRow(session);
    }


    /*
    Remembers the column alias under its lower-case name.
     */
    @Override
    public void onOpen(ConfigSession session) throws ODataException {
        String aliasName = session.getSettings().get(JsonStreamRow.DEFAULT_COLUMN_NAME);
        if (!StringUtils.isEmpty(aliasName)) {
            columnAliases.put(aliasName.toLowerCase(), aliasName);
        }
    }


    @Override
    public void onClose(ConfigSession session) throws ODataException {
        processRow(session);
    }


    int rowDepth = 0;
    String[] columnNames = null;
    Integer[] columnOrdinals = null;
    Hashtable<String, Integer> duplicateColumnIndexes = new Hashtable<>();

    private void processRow(ConfigSession config) throws ODataException {

        // rowDepth counts every row event. Past the scan depth, parsing is closed and later rows
        // do not change the inferred types.
        rowDepth++;
        if (rowScanDepth > 0 && rowDepth > rowScanDepth) {
            close();
            return;
        }

        Parameters settings = config.getSettings();
        // The column layout is rebuilt only when none exists or the row has more columns than
        // before; a narrower row reuses the previous arrays.
        if (columnNames == null || columnNames.length < settings.getMap().size()) {
            //Exclude columns from the path.
            if (excludedColumnPaths.size() > 0) {
                ArrayList<String> filteredColumns = new ArrayList<>();
                Enumeration rEnumeration = StringUtils.keys(settings.getMap());
                while (rEnumeration.hasMoreElements()) {
                    String columnName = (String) rEnumeration.nextElement();
                    // The parent key column is never excluded, even when an exclusion path matches
                    // it.
                    boolean aliasFound = (columnName.equalsIgnoreCase(parentTableName + keyColumnName));
                    for (String path : excludedColumnPaths) {
                        if (aliasFound) {
                            break;
                        }

                        if (StringUtils.isEqual(path, columnName)) {
                            columnName = null;
                            break;
                        }

                        // A match must be the whole name or a prefix ending at a delimiter. So the
                        // path "a" excludes "a" and "a.b" but not "ab".
                        if (StringUtils.isPrefixPath(path.endsWith(".") ? path : path + ".", columnName)) {
                            columnName = null;
                            break;
                        }
                    }
                    if (columnName != null) filteredColumns.add(columnName);
                }
                columnNames = new String[filteredColumns.size()];
                columnOrdinals = new Integer[filteredColumns.size()];
                for (int x = 0; x < filteredColumns.size(); x++) {
                    // In the filtered branch, positions follow enumeration order and the source
                    // ordinals are kept separately. In the unfiltered branch, each name sits at
                    // its own ordinal.
                    columnNames[x] = columnAliases.containsKey(filteredColumns.get(x)) ? columnAliases.get(filteredColumns.get(x)) : filteredColumns.get(x);
                    columnOrdinals[x] = (Integer) settings.getMap().get(filteredColumns.get(x));
                }
            } else {
                columnNames = new String[settings.getMap().size()];
                columnOrdinals = new Integer[settings.getMap().size()];
                Enumeration rEnumeration = StringUtils.keys(settings.getMap());
                while (rEnumeration.hasMoreElements()) {
                    String columnName = (String) rEnumeration.nextElement();
                    int ordinal = (Integer) settings.getMap().get(columnName);
                    columnNames[ordinal] = columnAliases.containsKey(columnName) ? columnAliases.get(columnName) : columnName;
                    columnOrdinals[ordinal] = ordinal;
                }
            }
        }

        for (int x = 0; x < columnNames.length; x++) {
            // A column with several values in one row is pinned to string for good. The first
            // index where this happened is recorded.
            if (settings.getCountAt(columnOrdinals[x]) > 1) {
                if (!duplicateColumnIndexes.containsKey(columnNames[x])) {
                    duplicateColumnIndexes.put(columnNames[x], x);
                }
                typeTracker.setType(columnNames[x], "string");
            }

            String value = settings.getValueAt(columnOrdinals[x], 0);
            boolean quoted = false;
            if (!StringUtils.isEmpty(value) && !typeTracker.getType(columnNames[x]).equals("string")) {
                int length = value.length();
                // Surrounding double quotes are stripped before inference for columns not yet
                // typed string; a quoted value that parses as a number or boolean forces the
                // column to string below.
                if (length > 0 && value.charAt(0) == (char) 0x22 && value.charAt(length - 1) == (char) 0x22) {
                    value = value.substring(1, length - 1);
                    quoted = true;
                }
            }

            String inferredType = typeTracker.inferType(columnNames[x], value);
            boolean isNumeric = inferredType.equals("integer") || inferredType.equals("long") || inferredType.equals("double") || inferredType.equals("boolean") || inferredType.equals("decimal");
            if (!rowScanTypeDetection || quoted && isNumeric) {
                typeTracker.setType(columnNames[x], "string");
            }
        }
    }


    Hashtable<String, String> columnAliases = new Hashtable<>();

    private void writeColumns(ConfigSession config) throws ODataException {
        // Nothing is written when no row was scanned and no key columns were prepared.
        if (columnNames == null) {
            return;
        }

        boolean sortTableColumns = StringUtils.getBoolean(config.getProperty("sorttablecolumns"), true);
        if (sortTableColumns) {
            boolean sortTableColumnsOrdinal = StringUtils.getBoolean(config.getProperty("sorttablecolumnsordinal"), false);
            columnNames = StringUtils.sortArray(columnNames, sortTableColumnsOrdinal);
        }

        boolean pushSchemaTabName = responseHandler != null && ((JsonXmlHandler) responseHandler).getArrayIndex().size() > 0;
        boolean renameColumnFlag = responseHandler != null && ((JsonXmlHandler) responseHandler).popPath().size() > 0;

        // The existing column map and list are cleared so the sorted, renamed columns replace them
        // rather than add to them.
        config.getSettings().getMap().clear();
        config.getSettings().getVector().clear();

        HashSet<String> uniqueNameSet = new HashSet<>();
        HashMap<String, String> nestedXPath = new HashMap<String, String>();
        StringBuilder nestPath = new StringBuilder();

        if (responseHandler != null) {
            //XPaths of the parent elements of nested columns.
            for (int x = 0; x < columnNames.length; x++) {

                String xPath;
                String ajpath;
                if (repeatElementNameMap.size() > 0 && StringUtils.getStringOr(responseHandler.getFlattened().get(columnNames[x]), "").endsWith("[nameElement]")) {
                    String tPath = responseHandler.getFlattened().get(columnNames[x]);
                    // 13 is the length of "[nameElement]"; the marker is cut off to leave the
                    // repeat element's path.
                    ajpath = tPath.substring(0, tPath.length() - 13);
                    xPath = toXPath(ajpath);
                } else {
                    xPath = toXPath(responseHandler.getFlattened().get(columnNames[x]));
                }

                nestPath.setLength(0);

                ArrayList<String> tokens = splitPath(xPath, escapeXPathCharacters, true);
                if (tokens.size() > 1) {
                    for (int y = 0; y < tokens.size() - 1; y++) {
                        String subXpath = tokens.get(y);
                        nestPath.append('/').append(subXpath);
                        nestedXPath.put(nestPath.toString(), "");
                    }
                }
            }
        }
        for (int x = 0; x < columnNames.length; x++) {
            config.getSettings().setReadOnly(true);
            // Spaces become underscores, and '*' becomes the path delimiter.
            String columnName = StringUtils.replaceLiteral(StringUtils.replaceLiteral(columnNames[x], " ", "_"), "*", "" + pathDelimiter);

            config.setProperty("@isschema", "true");
            config.setProperty("TableName", config.getProperty("TableName"));
            config.setProperty("Required", "false");
            config.setProperty("IsReadOnly", "true");
            config.setProperty("IsStandardColumn", "false");
            config.setProperty("Description", "This is a generated column, no description is available.");

            boolean popColumnFromSqlEngine = false;
            boolean nestedColumnFromSqlEngine = false;
            String xPath = null;

            if (responseHandler != null) {
                if (pushSchemaTabName) {
                    // The prefix up to and including the last prefix delimiter is looked up. When
                    // that prefix names an array, it is swapped for the array's name. With prefix
                    // "t:" mapped to "arr", "t:x" becomes "arrx".
                    int columnNameIndex = columnName.lastIndexOf(columnPrefixDelimiter) + 1;
                    String columnKey = columnName.substring(0, columnNameIndex);
                    if (((JsonXmlHandler) responseHandler).getArrayIndex().containsKey(columnKey)) {
                        String arrName = ((JsonXmlHandler) responseHandler).getArrayIndex().get(columnKey);
                        columnName = arrName + columnName.substring(columnNameIndex);
                    }
                }


                //Columns ending in [nameElement] carry the repeat element's name.
                if (repeatElementNameMap.size() > 0 && StringUtils.getStringOr(responseHandler.getFlattened().get(columnNames[x]), "").endsWith("[nameElement]")) {
                    String tPath = responseHandler.getFlattened().get(columnNames[x]);
                    xPath = toXPath(tPath.substring(0, tPath.length() - 13));
                    config.setProperty("other:pushElementName", "true");
                } else {
                    xPath = toXPath(responseHandler.getFlattened().get(columnNames[x]));
                }

                if (((JsonXmlHandler) responseHandler).configureParser().contains(columnNames[x])) {
                    config.setProperty("IsKey", "true");
                    popColumnFromSqlEngine = true;
                } else {
                    if (renameColumnFlag && ((JsonXmlHandler) responseHandler).popPath().containsKey(columnNames[x])) {
                        columnName = ((JsonXmlHandler) responseHandler).popPath().get(columnNames[x]);
                        config.setProperty("IsKey", "true");
                        popColumnFromSqlEngine = true;
                    } else {
                        config.setProperty("IsKey", "false");
                    }
                }

                if (((JsonXmlHandler) responseHandler).getRelationKeys().contains(columnNames[x])) {
                    if (!StringUtils.isEmpty(parentTableName)) {
                        config.setProperty("References", bracketedReference(parentTableName, keyColumnName));
                    } else {
                        // Without a parent table name, the referenced table is the column name
                        // minus the trailing key column name, so "orders_id" with key "_id" points
                        // at [orders].[_id].
                        config.setProperty("References", bracketedReference(columnNames[x].substring(0, columnNames[x].length() - keyColumnName.length()), keyColumnName));
                    }
                    popColumnFromSqlEngine = true;
                }
            } else if (resultHandler != null) {
                xPath = columnNames[x];
            }

            if (responseHandler != null && nestedXPath.containsKey(xPath)) {
                nestedColumnFromSqlEngine = true;
            }

            config.setProperty("other:xPath", xPath);

            if (!escapeXPathCharacters && responseHandler != null && ((JsonXmlHandler) responseHandler).isEscaped()) {
                if (columnName.indexOf("~bs~") >= 0) columnName = StringUtils.replaceLiteral(columnName, "~bs~", "" + pathDelimiter);
                if (columnName.indexOf("~fs~") >= 0) columnName = StringUtils.replaceLiteral(columnName, "~fs~", "" + pathDelimiter);
            }

            // Names are made unique within this schema, so two source columns that normalise to
            // the same name both appear.
            config.setProperty("ColumnName", StringUtils.uniqueName(uniqueNameSet, columnName, true));

            // Key, reference and container columns are always string, whatever values were seen.
            String typeName = ((!popColumnFromSqlEngine && !nestedColumnFromSqlEngine) ? typeTracker.getType(columnNames[x]) : "string");
            String sizeMetadataName = "NumericPrecision";

            // Currency is reported as decimal, and decimal gets no precision entry.
            if (typeName.equals("currency")) typeName = "decimal";
            if (typeName.equals("decimal")) sizeMetadataName = null;

            config.setProperty("DataTypeName", typeName);


            if (this.supportNativeDataType && responseHandler != null) {
                String systemDataType = ((JsonXmlHandler) responseHandler).getValueType(xPath);
                if ("array".equals(systemDataType)) {
                    config.setProperty("SystemDataType","JSONArray");
                } else if ("object".equals(systemDataType)) {
                    config.setProperty("SystemDataType","JSONObject");
                }
            }


            // Strings report ColumnSize; boolean, date and datetime report no size; other types
            // report NumericPrecision from the tracker.
            if (typeName.equals("string")) {
                sizeMetadataName = "ColumnSize";
            } else if (typeName.equals("boolean") || typeName.equals("date") || typeName.equals("datetime")) {
                sizeMetadataName = null;
            }
            if (sizeMetadataName != null) config.setProperty(sizeMetadataName, "" + typeTracker.getSize(columnNames[x]));
            config.save();
        }

        if (StringUtils.getBoolean(config.getProperty("includeresourcecolumns"), false)) {
            config.getSettings().setReadOnly(true);
            config.getSettings().remove("*");

            config.setProperty("@isschema", "true");
            config.setProperty("ColumnName", resourceColumnName);
            config.setProperty("TableName", config.getProperty("TableName"));
            config.setProperty("Required", "false");
            config.setProperty("IsReadOnly", "true");
            config.setProperty("Description", "The URI of the XML Resource.");
            config.save();
        }
    }

    private String bracketedReference(String table, String column) {
        return "[" + table + "].[" + column + "]";
    }

    private String toXPath(String fullColumnName) throws ODataException {
        // A name with no '.' is returned as is, unless escaping is on in this class or in the
        // handler.
        if ((fullColumnName.indexOf('.') < 0) && (responseHandler != null) && !escapeXPathCharacters && !((JsonXmlHandler) responseHandler).isEscaped())
            return fullColumnName;

        StringBuilder buf = new StringBuilder();
        ArrayList<String> segments = DataRequest.splitPathBy(fullColumnName, false, '\\');

        for (int i = 0; i < segments.size(); i++) {
            buf.append("/");
            String term = segments.get(i);
            boolean quote = false;

            // When the handler escaped separators as ~bs~ and ~fs~, they are restored as '\' and
            // '/'. Any segment holding one, or an escaped '/' or '\', or a '.', is bracketed so it
            // stays one step.
            if (!escapeXPathCharacters && (responseHandler != null) && ((JsonXmlHandler) responseHandler).isEscaped()) {
                if (term.indexOf("~bs~") >= 0) {
                    term = StringUtils.replaceLiteral(term, "~bs~", "\\");
                    quote = true;
                }
                if (term.indexOf("~fs~") >= 0) {
                    term = StringUtils.replaceLiteral(term, "~fs~", "/");
                    quote = true;
                }
            } else if (escapeXPathCharacters && ((term.indexOf('/') >= 0) || term.indexOf('\\') >= 0)) {
                quote = true;
            } else if (term.indexOf('.') >= 0) {
                quote = true;
            }

            if (quote) {
                if (escapeXPathCharacters) term = DataRequest.unescapePath(term);
                buf.append("[").append(term).append("]");

            } else {
                buf.append(term);
            }
        }
        return buf.toString();
    }
}
