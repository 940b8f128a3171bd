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
    public void defineColumns()
    throws Exception
    {
        columnDefinitions = new Column[24];

        // These column represent the standard columns.
        columnDefinitions[0]  = createStringColumn(0, "CatalogName", 255);
        columnDefinitions[1]  = createStringColumn(1, "SchemaName", 255);
        columnDefinitions[2]  = createStringColumn(2, "TableName", 512);
        columnDefinitions[3]  = createStringColumn(3, "ColumnName", 512);
        columnDefinitions[4]  = createIntColumn(4, "DataType");
        columnDefinitions[5]  = createStringColumn(5, "DataTypeName", 32);
        columnDefinitions[6]  = createIntColumn(6, "Length");
        columnDefinitions[7]  = createIntColumn(7, "DisplaySize");
        columnDefinitions[8]  = createIntColumn(8, "NumericScale");
        columnDefinitions[9]  = createBooleanColumn(9, "IsNullable");
        columnDefinitions[10] = createStringColumn(10, "Description", 1024);
        columnDefinitions[11] = createIntColumn(11, "Ordinal");

        // These columns represent the additional information.
        columnDefinitions[12] = createBooleanColumn(12, "IsAutoIncrement");
        columnDefinitions[13] = createBooleanColumn(13, "IsGeneratedColumn");
        columnDefinitions[14] = createBooleanColumn(14, "IsReadOnly");
        columnDefinitions[15] = createBooleanColumn(15, "IsKey");
        columnDefinitions[16] = createIntColumn(16, "NumericPrecision");
        columnDefinitions[17] = createBooleanColumn(15, "IsHidden");
        columnDefinitions[18] = createBooleanColumn(15, "IsArray");

        columnDefinitions[19] = createFlagColumn(19, "IsPseudoColumn", true);

        // This column represents the Default Value of the column
        columnDefinitions[20] = createStringColumn(20, "ColumnDefault", 1024);

        // the column shows the column is a standard column or not
        columnDefinitions[21] = createBooleanColumn(21, "IsStandardColumn");

        // this columns shows what type is reported as OdbcType code.
        columnDefinitions[22] = createFlagColumn(22, "IsOdbcTypeCode", true);
        columnDefinitions[23] = createIntColumn(23, "ColumnCapabilities");

        super.defineColumns();
    }

    /**
     * Returns the relevant ConfigKey for this customizable view.
     * @return ConfigKey
     */
    @Override
    protected ConnectionProperty2 getConfigKey()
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
    public List<ConnectionProperties> getRows(
       MetadataDelegate delegate,
       ErrorReporting errorListener,
       QueryNode query,
       ColumnList psc
    )
    throws Exception
    {
        Connection2 connection = ( Connection2 )
        ( ( ContextWrapper ) delegate ).getConnection();

        boolean supportsNegativeScale = connection.getBoolean(
            ConnectionProperty2.SupportsNegativePrecisionScale, false);

        boolean reportTimeCheckColumn = connection.getBoolean(
            ConnectionProperty2.ReportTimeCheckColumn, false);

        boolean isMds = MetadataService.usesService((ConnectionBase) connection,
            "Columns");

        String[] cats;
        String[] schemas;
        String [] tables;
        String columnName;
        boolean isPseudo;
        boolean isKey;
        boolean isOdbcTypeCode;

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

        if (connection.getBooleanProperty("ShowAPICallColumn", false))
        {
            metadataFilter.showApiCallColumn = true;
        }

        boolean naturalOrdinal = connection.getBooleanProperty(
            "NaturalColumnOrdinal",
            true
        );

        ColumnList2 columns = new ColumnList2();

        List<String[]> proxies = getProxyIds(
            cats,
            schemas,
            tables
        );


        for (int i = 0; i < proxies.size(); ++i)
        {
            String[] proxyId = proxies.get(i);

            try
            {
                columns.addAll(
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
                if (shouldRethrow(delegate, errorListener, e))
                {
                    throw e;
                }
                else if (ExceptionWrapper.isEmptyResult(e))
                {
                    return new ArrayList<ConnectionProperties>();
                }
            }
        }

        // Get back the columns information.
        if (columns.size() == 0)
        {
            return new ArrayList<ConnectionProperties>();
        }

        // decides which pseudo columns are returned
        // when pseudo columns are not requested.
        PseudoColumnPolicy impliedTest;

        impliedTest = connection.getPseudoColumnPolicy();

        Hashtable<String, Integer> ordinalHash = null;

        if (!naturalOrdinal)
        {
            ordinalHash = new Hashtable<String, Integer>();
        }

        ArrayList<ConnectionProperties> items = 
            new ArrayList<ConnectionProperties>();

        // Generate the information from the information on
        // the ColumnList.
        XmlColumnSpec[] eci = selectExtraColumnSpecs(
            addTimeCheckColumns(getExtraColumnSpecs(delegate), reportTimeCheckColumn),
            connection.getBooleanProperty("IncludeExtraInfo", false)
        );
        Column[] cds = mergeColumns(columnDefinitions, eci);
        HashMap orderMap = buildOrderMap(cds);
        TypeMapper3 tm = connection.getTypeMapper();

        for (int i = 0; i < columns.size(); ++i)
        {
            Column column = ( Column ) columns.get(i);

            String tablename = column.getTableName();
            String name = column.getColumnName();
            boolean isPseudoColumn = StringUtils.toBoolean(column.getAttribute(
                "IsPseudoColumn"), false);

            // only return columns according to their types.
            if (isPseudo ? !isPseudoColumn :
                    (isPseudoColumn && !impliedTest.isVisible(tablename, name)))
            {
                continue;
            }

            // the column is a key or has key information
            boolean isKeyColumn = column.isKey() ||
                           !StringUtils.isEmpty(
                               column.getKeyName());

            // if keys are requested, skip the columns that are no keys.
            if (isKey && !isKeyColumn)
            {
                continue;
            }

            // this is the data type supplied by the user.
            int dataType = column.getDataType();
            String dataTypeName = TypeNames.getTypeName(column,
                                                          connection.getTypeNameSettings());
            int length = column.getLength();
            int scale = column.getScale();
            boolean isArray = StringUtils.toBoolean(column.getAttribute(
                    "IsArray"), false);
            String defaultValue = column.getAttribute("DefaultValue");

            // create the row.
            Vector row = new Vector(cds.length);
            row.setSize(cds.length);

            row.set(0, column.getCatalogName());
            row.set(1, column.getSchemaName());
            row.set(2, tablename);
            row.set(3, name);

            if (isOdbcTypeCode)
            {
                row.set(4, intToString(toOdbcTypeCode(dataType)));
            }
            else
            {
                row.set(4, intToString(dataType));
            }

            row.set(5, dataTypeName);

            if (length > -1) {
                row.set(6, intToString(length));
                row.set(7, intToString(tm.getDisplaySize(
                        dataType, length, scale, dataTypeName,
                        isKeyColumn)));
            }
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

            isStandard = valueOrDefault(isStandard,
                    null);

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
            if (!StringUtils.isEmpty(capability))
            {
                capabilityInt = StringUtils.toInt(capability, 0);
            }
            else if (column.isReadOnly())
            {
               capabilityInt = 0;
            }
            else
            {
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
        if (!test)
        {
            return cs;
        }

        // prepare an array for the rest of columns
        ArrayList<XmlColumnSpec> columList = new ArrayList<XmlColumnSpec>();
        columList.addAll(Arrays.asList(cs));

       // Add the "isTimeCheckColumn" column
        XmlColumnSpec colSpecTime =
            new XmlColumnSpec(
                "IsTimeCheckColumn",
                "isTimeCheckColumn",
                "false",
                16);

        colSpecTime.setOptions(columnOptions);
        columList.add(colSpecTime);

        // Add the "canOrderTimeCheckColumn" column
        XmlColumnSpec colSpecOrder =
            new XmlColumnSpec(
                "CanOrderTimeCheckColumn",
                "canOrderTimeCheckColumn",
                "false",
                16);

        colSpecOrder.setOptions(columnOptions);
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
    @Override
    public Column[] getOutputColumns(MetadataDelegate delegate)
        throws Exception
    {
        Connection2 connection = ( Connection2 )
        ( ( ContextWrapper ) delegate ).getConnection();

        // Add the time check columns only if they are reported.
        boolean reportExpColumns = connection.isEnabled(
            ConnectionProperty2.ReportTimeCheckColumn);

        XmlColumnSpec[] eci = selectExtraColumnSpecs(
            addTimeCheckColumns(getExtraColumnSpecs(delegate), reportExpColumns),
            connection.getBooleanProperty("IncludeExtraInfo", false)
        );

        return mergeColumns(columnDefinitions, eci);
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
