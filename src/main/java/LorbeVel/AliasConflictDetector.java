package LorbeVel;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds items of a query's select list that come out under the same name (the alias, else the
 * column name), compared without case unless caseSensitive. The FixUniqueAlias normalization rule
 * (fix) renames each repeated one: the first holder of a name keeps it, the next get name_2,
 * name_3 and so on, skipping names already in the list.
 */
class AliasConflictDetector
{
    /** The normalization rule that makes the select-list names unique. */
    static final String RULE = "FixUniqueAlias";

    private final ExprParser statement;
    private final boolean caseSensitive;

    AliasConflictDetector(ExprParser statement, boolean caseSensitive)
    {
        this.statement = statement;
        this.caseSensitive = caseSensitive;
    }

    /** True when two items of the statement's select list have the same name. */
    boolean detect(ExprParser statement) throws Exception
    {
        ColumnList<Column> columns = selectList(statement);
        if (columns == null)
        {
            return false;
        }
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < columns.size(); i++)
        {
            String name = key(nameOf(columns.get(i)));
            if (name != null && !seen.add(name))
            {
                return true;
            }
        }
        return false;
    }

    /** Renames the repeated names of the statement given at construction; true when one was renamed. */
    boolean fix() throws Exception
    {
        ColumnList<Column> columns = selectList(statement);
        if (columns == null)
        {
            return false;
        }
        Set<String> used = new HashSet<String>();
        for (int i = 0; i < columns.size(); i++)
        {
            String name = key(nameOf(columns.get(i)));
            if (name != null)
            {
                used.add(name);
            }
        }
        Set<String> seen = new HashSet<String>();
        boolean changed = false;
        for (int i = 0; i < columns.size(); i++)
        {
            Column column = columns.get(i);
            String name = nameOf(column);
            if (name == null || seen.add(key(name)))
            {
                continue;
            }
            int n = 2;
            while (used.contains(key(name + "_" + n)))
            {
                n++;
            }
            column.setAlias(name + "_" + n);
            used.add(key(name + "_" + n));
            seen.add(key(name + "_" + n));
            changed = true;
        }
        return changed;
    }

    private static ColumnList<Column> selectList(ExprParser statement)
    {
        SelectNode select = statement == null ? null : statement.getTree();
        return select == null ? null : select.getColumns();
    }

    /** The name an item comes out under; null for a wildcard. */
    private static String nameOf(Column column)
    {
        if (column == null || column.isWildcard())
        {
            return null;
        }
        String alias = column.getAlias();
        return alias != null && !alias.isEmpty() ? alias : column.getColumnName();
    }

    private String key(String name)
    {
        return name == null || caseSensitive ? name : name.toLowerCase();
    }
}
