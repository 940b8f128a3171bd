package LorbeVel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits a relation's columns into groups named by the slice lists of a RowsNode, plus one group
 * for the columns left over.
 */
class RowSlicer extends SlicerBase
{
    private String[][] slices;

    private Expression key;

    public RowSlicer(StatementHandle task, TableInfo schema, QueryPushdown queryPushdown)
    {
        super(task, schema, queryPushdown);
    }

    @Override
    protected void validate(Node node) throws Exception
    {
        if (node instanceof RowsNode)
        {
            RowsNode rows = (RowsNode)node;
            this.slices = rows.getRows();
            this.key = rows.getTableContext();
        }
        
        if (this.slices != null && this.slices.length != 0 && this.key != null)
        {
            return;
        }
        
        throw ErrorFactory2.wrap(new DataSourceException("Incorrect slicing parameters."));
    }

    @Override
    protected void sliceRows(SelectNode relation, List<ColumnList<Column>> result, List<String> names) throws Exception
    {
        ColumnList<Column> columns = relation.getColumns();
        
        Set<Column> allCols = new HashSet<Column>();
        
        for (String[] slicegroup : this.slices)
        {
            // A null group anywhere fails the whole slicing, even when other groups are valid.
            if (slicegroup == null)
            {
                throw ErrorFactory2.wrap(new DataSourceException("Incorrect slicing parameters."));
            }
            
            ColumnList<Column> slice = new ColumnList<Column>();
            for (Column col : columns)
            {
                // Columns without a table can never match the key alias, so they only end up in
                // the leftover slice.
                if (col.getTable() == null)
                    continue;
                
                for (String slicedcol : slicegroup)
                {
                    // A column joins a slice when its name matches any name in the group and its
                    // table alias matches the key alias. A column named in several groups lands in
                    // each of them.
                    if (QueryUtils.equalsIgnoreCase(col.getName(), slicedcol) && QueryUtils.equalsIgnoreCase(col.getTable().getAlias(), this.key.getAlias()))
                    {
                        allCols.add(col);
                        slice.add(col);
                    }
                }
            }
            
            // Empty slices are skipped, so slice names follow result positions, not group
            // positions.
            if (!slice.isEmpty())
            {
                result.add(slice);
                names.add(this.getSliceName(result.size() - 1));
            }
        }
        
        // columns not covered by any slice group form one extra slice
        if (allCols.size() != columns.size())
        {
            // Keeps the relation's column order.
            ColumnList<Column> remaining = new ColumnList<Column>();
            for (Column col : columns)
            {
                if (!allCols.contains(col))
                {
                    remaining.add(col);
                }
            }
            result.add(remaining);
            names.add(this.getSliceName(result.size() - 1));
        }
    }
}
