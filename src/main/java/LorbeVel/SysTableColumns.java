package LorbeVel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A class representing the "sys_tablecolumns" table. Inherits
 * from TableBase and defines its columns and rows.
 */
class SysTableColumns
extends TableBase
{

    /**
     * Constructor
     * @exception Exception, on unrecoverable error.
     */
    public SysTableColumns()
        throws Exception
    {
        super("sys_tablecolumns");
    }

    /**
     * Defines the table columns.
     * @exception Exception, on error.
     */
    @Override
    public void initColumns()
    throws Exception
    {
        // The array index, the column index and the row.set slots in getRows must all agree: 24
        // slots, numbered 0 to 23.
        columns = new ColumnSpec[24];

        // These column represent the standard columns.
        columns[0]  = stringColumn(0, "CatalogName", 255);
        columns[1]  = stringColumn(1, "SchemaName", 255);
        columns[2]  = stringColumn(2, "TableName", 512);
        columns[3]  = stringColumn(3, "ColumnName", 512);
        columns[4]  = intColumn(4, "DataType");
        columns[5]  = stringColumn(5, "DataTypeName", 32);
        columns[6]  = intColumn(6, "Length");
        columns[7]  = intColumn(7, "DisplaySize");
        columns[8]  = intColumn(8, "NumericScale");
        columns[9]  = booleanColumn(9, "IsNullable");
        columns[10] = stringColumn(10, "Description", 1024);
        columns[11] = intColumn(11, "Ordinal");

        // These columns represent the additional information.
        columns[12] = booleanColumn(12, "IsAutoIncrement");
        columns[13] = booleanColumn(13, "IsGeneratedColumn");
        columns[14] = booleanColumn(14, "IsReadOnly");
        columns[15] = booleanColumn(15, "IsKey");
        columns[16] = intColumn(16, "NumericPrecision");
        columns[17] = booleanColumn(17, "IsHidden");
        columns[18] = booleanColumn(18, "IsArray");

        columns[19] = booleanColumn(19, "IsPseudoColumn");

        // This column represents the Default Value of the column
        columns[20] = stringColumn(20, "ColumnDefault", 1024);

        // the column shows the column is a standard column or not
        columns[21] = booleanColumn(21, "IsStandardColumn");

        // this columns shows what type is reported as OdbcType code.
        columns[22] = booleanColumn(22, "IsOdbcTypeCode");
        columns[23] = intColumn(23, "ColumnCapabilities");

        // The base runs after the array is filled, so it sees all 24 columns.
        super.initColumns();
    }

    /**
     * Returns the relevant ConfigKey for this customizable view.
     * @return ConfigKey
     */
    @Override
    protected ConnectionProperty2 getCustomizationProperty()
    {
        return ConnectionProperty2.CustomizedSysTableColumns;
    }

    /**
     * This method returns the rows of the table. The data is generated
     * from the columns reported by the connection.
     *
     * @param delegate an instance of an MCC to be used to read the data.
     * @param errorListener decides whether an error is rethrown.
     * @param query the query that is being executed on this catalog.
    * @param psc the information about columns in the filter.
    * @return the collection of rows within the table.
     * @exception Exception, on error.
     */
    @Override
    public List<Parameters> getRows(
       Connection3 delegate,
       ErrorReporting errorListener,
       AbstractLoadStatement query,
       ParamList psc
    )
    throws Exception
    {
        // delegate must be a ContextWrapper holding a Connection2; anything else fails with
        // ClassCastException.
        Connection2 connection = ( Connection2 )
        ( ( ContextWrapper ) delegate ).getConnection();

        boolean supportsNegativeScale = connection.getBoolean(
            ConnectionProperty2.SupportsNegativePrecisionScale, false);

        boolean reportTimeCheckColumn = connection.getBoolean(
            ConnectionProperty2.ReportTimeCheckColumn, false);

        boolean isMds = connection.supports(ConnectionProperty2.SupportMetaQueryFilter);

        String[] cats;
        String[] schemas;
        String [] tables;
        String columnName;
        boolean isPseudo;
        boolean isKey;
        boolean isOdbcTypeCode;

        // Both branches give one value per catalog, schema and table, since getFilterValues wraps
        // a single value. proxies therefore holds exactly one id.
        if (isMds)
        {
            // use a single value of each filter part.
            cats = new String [] {getFilterValue(query, "CatalogName", psc)};
            schemas = new String [] {getFilterValue(query, "SchemaName", psc)};
            tables = new String [] {getFilterValue(query, "TableName", psc)};
            columnName = getFilterValue(query, "ColumnName", psc);
            isPseudo = StringUtils.toBoolean(getFilterValue(query, "IsPseudoColumn", psc), false);
            isKey = StringUtils.toBoolean(getFilterValue(query, "IsKey", psc), false);
            isOdbcTypeCode = StringUtils.toBoolean(getFilterValue(query, "IsOdbcTypeCode", psc), false);
        }
        else
        {
            cats = getFilterValues(query, "CatalogName", psc);
            schemas = getFilterValues(query, "SchemaName", psc);
            tables = getFilterValues(query, "TableName", psc);
            columnName = getFilterValue(query, "ColumnName", psc);
            isPseudo = StringUtils.toBoolean(getFilterValue(query, "IsPseudoColumn", psc), false);
            isKey = StringUtils.toBoolean(getFilterValue(query, "IsKey", psc), false);
            isOdbcTypeCode = StringUtils.toBoolean(getFilterValue(query, "IsOdbcTypeCode", psc), false);
        }

        MetadataFilter metadataFilter = new MetadataFilter();

        // Set the options of the column request.
        metadataFilter.includeDetails = true;
        metadataFilter.basicOnly = false;
        metadataFilter.includeKeys = true;
        metadataFilter.includeDefaults = true;
        metadataFilter.includeCapabilities = true;

        // Only a true property switches the API call column on; otherwise the filter default
        // stays.
        if (connection.getBooleanProperty("ShowAPICallColumn", false))
        {
            metadataFilter.showApiCallColumn = true;
        }

        // Defaults to true: ordinals come from the columns themselves unless the property is
        // false.
        boolean naturalOrdinal = connection.getBooleanProperty(
            "NaturalColumnOrdinal",
            true
        );

        ColumnList2 sourceColumns = new ColumnList2();

        List<String[]> proxies = getProxyIds(
            cats,
            schemas,
            tables
        );


        // One column request per catalog/schema/table combination, with results appended in that
        // order.
        for (int i = 0; i < proxies.size(); ++i)
        {
            String[] proxyId = proxies.get(i);

            try
            {
                sourceColumns.addAll(
                    connection.getColumns(
                        proxyId[0],
                        proxyId[1],
                        proxyId[2],
                        columnName,
                        metadataFilter
                    )
                );
            }
            catch (Exception e)
            {
                // If handleError returns true, the error is rethrown. Otherwise an empty-result
                // error ends the whole call with no rows, even after earlier combinations returned
                // columns. Any other error skips only this combination.
                if (handleError(delegate, errorListener, e))
                {
                    throw e;
                }
                else if (ExceptionWrapper.isEmptyResult(e))
                {
                    return new ArrayList<Parameters>();
                }
            }
        }

        // Get back the columns information.
        if (sourceColumns.size() == 0)
        {
            // Nothing was found, or every request failed and was skipped.
            return new ArrayList<Parameters>();
        }

        // decides which pseudo columns are returned
        // when pseudo columns are not requested.
        PseudoColumnPolicy impliedTest;

        // The policy applies only when pseudo columns were not requested.
        impliedTest = connection.getPseudoColumnPolicy();

        Hashtable<String, Integer> ordinalHash = null;

        if (!naturalOrdinal)
        {
            ordinalHash = new Hashtable<String, Integer>();
        }

        ArrayList<Parameters> items = 
            new ArrayList<Parameters>();

        // Generate the information from the information on
        // the ColumnList.
        XmlColumnSpec[] eci = selectExtraColumnSpecs(
            addTimeCheckColumns(getExtraColumns(delegate), reportTimeCheckColumn),
            connection.getBooleanProperty("IncludeExtraInfo", false)
        );
        // Row width is the merged count: the 24 base columns plus any extra ones.
        ColumnSpec[] cds = mergeColumns(columns, eci);
        HashMap orderMap = buildColumnIndex(cds);
        TypeMapper3 tm = connection.getTypeMapper();

        for (int i = 0; i < sourceColumns.size(); ++i)
        {
            Column column = sourceColumns.get(i);

            String tablename = column.getTableName();
            String name = column.getColumnName();
            boolean isPseudoColumn = StringUtils.toBoolean(column.getAttribute(
                "IsPseudoColumn"), false);

            // only return columns according to their types.
            if (isPseudo ? !isPseudoColumn :
                    (isPseudoColumn && !impliedTest.isVisible(tablename, name)))
            {
                // With IsPseudoColumn=true, only pseudo columns pass. Otherwise a pseudo column
                // passes only if the policy shows it for its table, and ordinary columns always
                // pass.
                continue;
            }

            // the column is a key or has key information
            boolean isKeyColumn = column.isKey() ||
                           !StringUtils.isEmpty(
                               column.getKeyName());

            // if keys are requested, skip the columns that are no keys.
            if (isKey && !isKeyColumn)
            {
                // For this filter, a column with only a key name counts as a key.
                continue;
            }

            // this is the data type supplied by the user.
            int dataType = column.getDataType();
            String dataTypeName = TypeNames.getTypeName(column.getInfo().getColumn(), null);
            int length = column.getLength();
            int scale = column.getScale();
            boolean isArray = StringUtils.toBoolean(column.getAttribute(
                    "IsArray"), false);
            String defaultValue = column.getAttribute("DefaultValue");

            // create the row.
            Vector row = new Vector(cds.length);
            // setSize fills the row with nulls, so any slot not set below stays null.
            row.setSize(cds.length);

            row.set(0, column.getCatalogName());
            row.set(1, column.getSchemaName());
            row.set(2, tablename);
            row.set(3, name);

            if (isOdbcTypeCode)
            {
                // Only slot 4 is translated; DataTypeName keeps the name from the column info.
                row.set(4, intToString(toOdbcTypeCode(dataType)));
            }
            else
            {
                row.set(4, intToString(dataType));
            }

            row.set(5, dataTypeName);

            // A negative length means unknown, and both Length and DisplaySize stay null.
            // DisplaySize is the first value SqlTypes.getDefaults gives for the type and length.
            if (length > -1) {
                row.set(6, intToString(length));
                row.set(7, intToString(SqlTypes.getDefaults(null, dataType, intToString(length), null,
                        intToString(scale), false)[0]));
            }
            // A negative scale is shown only when the connection supports it; otherwise the slot
            // stays null. Precision in slot 16 follows the same rule.
            if (scale > -1 || supportsNegativeScale) {
            	row.set(8, intToString(scale));
            }

            row.set(9, (column.isNullable() ? "true" : "false"));
            row.set(10, column.getDescription());
            int ordinal = 0;
            if (naturalOrdinal)
            {
                ordinal = column.getOrdinal();
            }
            else
            {
                // Columns are numbered per catalog, schema and table in the order received,
                // starting at 0. A table's first column gets 0 and its second gets 1, even if
                // other tables' columns come in between.
                String key = MetadataCache.buildKey(
                    column.getCatalogName(), column.getSchemaName(),
                    column.getTableName());

                if (ordinalHash.containsKey(key))
                {
                    ordinal = ordinalHash.get(key).intValue();
                    ordinal++;
                }

                ordinalHash.put(key, ordinal);
            }

            row.set(11, intToString(ordinal));
            row.set(12, column.isAutoIncrement() ? "true" : "false");
            row.set(13, column.isGenerated() ? "true" : "false");
            row.set(14, column.isReadOnly() ? "true" : "false");
            row.set(15, column.isKey() ? "true" : "false");
            if (column.getPrecision() > -1 || supportsNegativeScale) {
            	row.set(16, intToString(column.getPrecision()));
            }
            row.set(17, column.isHidden() ? "true" : "false");
            row.set(18, isArray ? "true" : "false");
            row.set(19, isPseudoColumn ? "true" : "false");

            if ( defaultValue != null )
            {
                row.set(20, defaultValue);
            }

            String isStandard = column.getAttribute(
                "IsStandardColumn");

            // An empty attribute is treated as absent.
            isStandard = StringUtils.ifEmpty(isStandard,
                    null);

            // The fallback applies only when AssumeColumnsAreStandard holds a Boolean. Any other
            // value leaves IsStandardColumn null.
            if (StringUtils.isEmpty(isStandard))
            {
                Object obj = connection.getValue(
                    ConnectionProperty2.AssumeColumnsAreStandard);
                if (obj instanceof Boolean )
                {
                    boolean result = ( ( Boolean ) obj ).booleanValue();

                    isStandard = result ? "true" : "false" ;
                }
            }

            row.set(21, isStandard);

            String capability = column.getAttribute("ColumnCapabilities");
            int capabilityInt = 0;
            // An explicit ColumnCapabilities attribute wins and is used as is; text that does not
            // parse gives 0.
            if (!StringUtils.isEmpty(capability))
            {
                capabilityInt = StringUtils.toInt(capability, 0);
            }
            else if (column.isReadOnly())
            {
               // A read-only column gets no bits, even if marked insertable or updatable.
               capabilityInt = 0;
            }
            else
            {
                // The bits combine: insertable and updatable but not required gives 6, and all
                // three give 7.
                if (StringUtils.toBoolean(column.getAttribute("IsInsertable"), false))
                {
                    // insertable=0x00000002
                    capabilityInt = capabilityInt | (0x00000002);
                }

                if (StringUtils.toBoolean(column.getAttribute("IsUpdateable"), false))
                {
                    // updateable=0x00000004
                    capabilityInt = capabilityInt | (0x00000004);
                }

                // A non-empty IsRequired decides on its own. The lower-case "required" attribute
                // is read only when IsRequired is empty.
                if (StringUtils.isEmpty(column.getAttribute("IsRequired")))
                {
                    if (StringUtils.toBoolean(column.getAttribute("required"), false))
                    {
                        // required=0x00000001
                        capabilityInt = capabilityInt | (0x00000001);
                    }
                }
                else if (StringUtils.toBoolean(column.getAttribute("IsRequired"), false))
                {
                    // required=0x00000001
                    capabilityInt = capabilityInt | (0x00000001);
                }
            }
            row.set(23, capabilityInt + "");
            
            // populate extra info columns
            fillExtraColumns(eci, row, column);

            // transfer it to the item wrapper.
            FeedItemWrapper wrapper =
                new FeedItemWrapper(
                    new AttributeItem(
                        "",
                        new RsbItem(
                            false,
                            orderMap,
                            row,
                            null
                        )
                    ),
                    true
                );

            // Each row carries orderMap, so its cells are found through the column positions of
            // cds.
            items.add(wrapper);
        }

        return items;
    }

    /**
     * Adds the time check column specs to the column spec array
     * @param cs  a  base array of column specs
     * @param test whether the time check columns are added.
     */
    private XmlColumnSpec[] addTimeCheckColumns(XmlColumnSpec[] cs, 
        boolean test)
    {
        // Without time check columns, the given array is returned as is, not copied.
        if (!test)
        {
            return cs;
        }

        // prepare an array for the rest of columns
        ArrayList<XmlColumnSpec> columList = new ArrayList<XmlColumnSpec>();
        // The two time check columns always follow the given specs, in this order. getColumns
        // builds its list the same way, so the metadata matches the rows.
        columList.addAll(Arrays.asList(cs));

       // Add the "isTimeCheckColumn" column
        XmlColumnSpec colSpecTime =
            new XmlColumnSpec(
                "IsTimeCheckColumn",
                "isTimeCheckColumn",
                "false",
                16);

        colSpecTime.setOptions(options);
        columList.add(colSpecTime);

        // Add the "canOrderTimeCheckColumn" column
        XmlColumnSpec colSpecOrder =
            new XmlColumnSpec(
                "CanOrderTimeCheckColumn",
                "canOrderTimeCheckColumn",
                "false",
                16);

        colSpecOrder.setOptions(options);
        columList.add(colSpecOrder);

        return columList.toArray(new XmlColumnSpec[0]);

    }


    /**
     * Public method that returns the column meta data, It is to be used
     * by the query tree builder, so it can build the structure of
     * a project node.
     * @param delegate the MCC
     * @return the column meta data.
     * @throws Exception  unrecoverable exception.
     */
    public ColumnSpec[] getColumns(Connection3 delegate)
        throws Exception
    {
        Connection2 connection = ( Connection2 )
        ( ( ContextWrapper ) delegate ).getConnection();

        // Add the time check columns only if they are reported.
        boolean reportExpColumns = connection.isEnabled(
            ConnectionProperty2.ReportTimeCheckColumn);

        // The same extra column selection as getRows, so the reported columns line up with the
        // generated rows.
        XmlColumnSpec[] eci = selectExtraColumnSpecs(
            addTimeCheckColumns(getExtraColumns(delegate), reportExpColumns),
            connection.getBooleanProperty("IncludeExtraInfo", false)
        );

        return mergeColumns(columns, eci);
    }

    /** The values the query's WHERE gives the column; one null value (any) when it gives none. */
    private static String[] getFilterValues(AbstractLoadStatement query, String column, ParamList params)
        throws Exception
    {
        // The query yields one value here, wrapped as a one-element array.
        return new String[] {getFilterValue(query, column, params)};
    }

    /** Every catalog, schema and table combination of the filter values. */
    private static List<String[]> getProxyIds(String[] cats, String[] schemas, String[] tables)
    {
        // A full cross product: 2 catalogs, 1 schema and 3 tables give 6 ids.
        List<String[]> ids = new ArrayList<String[]>();
        for (String cat : cats)
            for (String schema : schemas)
                for (String table : tables)
                    ids.add(new String[] {cat, schema, table});
        return ids;
    }

    /** The extra columns when extra info is asked for; none otherwise. */
    private static XmlColumnSpec[] selectExtraColumnSpecs(XmlColumnSpec[] cs, boolean include)
    {
        // The time check columns are part of cs, so they are dropped as well when extra info is
        // not included.
        return include ? cs : new XmlColumnSpec[0];
    }

    /** The ODBC (3.x) SQL type code of a JDBC type; the codes the two share are kept. */
    private static int toOdbcTypeCode(int jdbcType)
    {
        // Types not listed return their JDBC code unchanged. LONGNVARCHAR and NCLOB share one
        // code.
        switch (jdbcType)
        {
            case java.sql.Types.BOOLEAN: return -7;
            case java.sql.Types.NCHAR: return -8;
            case java.sql.Types.LONGNVARCHAR: case java.sql.Types.NCLOB: return -10;
            case java.sql.Types.CLOB: return -1;
            case java.sql.Types.BLOB: return -4;
            case java.sql.Types.TIME_WITH_TIMEZONE: return 92;
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE: return 93;
            default: return jdbcType;
        }
    }

    /**
     * Converts an int to its string form.
     * @param num the number
     * @return the number as a string
     */
    private static String intToString(int num){
       return String.valueOf(num);
    }

}
