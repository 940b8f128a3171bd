package LorbeVel;

import java.util.ArrayList;

/**
 * Builds query slices from the slicing attributes on the table's metadata.
 */
public class SliceResolver extends SliceProviderBase
{
    public SliceResolver(SchemaAccess access, Connection3 connection)
    {
        super(access, connection);
    }

    @Override
    public ArrayList<Slice> buildSlices(String catalog, String schema, String table, String details) throws ODataException
    {
        ArrayList<Slice> result = new ArrayList<Slice>();

        // A missing catalog or schema falls back to the connection's own names.
        if (StringUtils.isNullOrEmpty(catalog))
        {
            catalog = access.getCatalogName();
        }

        if (StringUtils.isNullOrEmpty(schema))
        {
            schema = access.getSchemaName();
        }

        // Get the entity metadata
        EntityMetadata entity = MetadataService.getTable(access, catalog, schema, table, true, false);

        // Get the queryslicercolumn, slicetable, sliceforeignkey
        String columnNames = entity.getAttribute("other:queryslicercolumn");
        String tableName = entity.getAttribute("other:slicetable");
        String columnNames2 = entity.getAttribute("other:sliceforeignkey");

        // hasAll requires all three attributes; hasAny requires at least one.
        boolean hasAll = true;
        boolean hasAny = false;

        if (StringUtils.isNullOrEmpty(columnNames))
            hasAll = false;
        else
            hasAny = true;

        if (StringUtils.isNullOrEmpty(tableName))
            hasAll = false;
        else
            hasAny = true;

        if (StringUtils.isNullOrEmpty(columnNames2))
            hasAll = false;
        else
            hasAny = true;

        // Skip if no slicing info is available, or if only the slicer column is given
        if (!hasAny || (!StringUtils.isNullOrEmpty(columnNames) && StringUtils.isNullOrEmpty(tableName) && StringUtils.isNullOrEmpty(columnNames2)))
            return result;

        // If some attributes are missing, or the connection does not report support for the slicer column,
        // a warning is logged and no slices are returned.
        if (!hasAll || !connection.isSupported(columnNames))
        {
            access.log(2, LogCategory.SLICING, "Warning: Slicing will be skipped due to missing information. For automatic slicing, please provide the queryslicercolumn, slicetable and sliceforeignkey attributes in the script.");
            return result;
        }

        // A semicolon means composite keys, so the parent and child column lists are paired by
        // position.
        if (columnNames.contains(";"))
        {
            String[] parentColumns = StringUtils.split(columnNames, true, ";");
            String[] childColumns = StringUtils.split(columnNames2, true, ";");
            // The slice is built before the lengths are checked, but an error is thrown before any
            // pairs are added.
            Slice slice = new Slice(parentColumns, tableName, childColumns, parentColumns);

            if (parentColumns.length != childColumns.length)
                throw ErrorFactory2.wrap(new DataSourceException("If your script specifies multiple columns for queryslicercolumn and sliceforeignkey in a semicolon-separated list, the number of columns in queryslicercolumn must match the number of columns in sliceforeignkey."));
            for (int i = 0; i < parentColumns.length; i++)
                slice.addPair(parentColumns[i], childColumns[i]);
            result.add(slice);
        }
        else
        {
            Slice slice = new Slice(columnNames, tableName, columnNames2);
            result.add(slice);
        }

        return result;
    }
}
