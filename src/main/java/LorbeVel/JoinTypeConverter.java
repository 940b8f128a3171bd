package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns outer joins (LEFT, RIGHT, FULL) into inner joins: every one, or only those named in a
 * PathSet. A join is named by the aliases of the sources whose parent encloses it, outermost
 * first, then the alias of its left source (or, when that has none, of the nearest parent with
 * one); consecutive equal names count once.
 */
class JoinTypeConverter extends ExpressionRewriter
{
    private final PathSet paths;

    JoinTypeConverter()
    {
        this(null);
    }

    JoinTypeConverter(PathSet paths)
    {
        this.paths = paths;
    }

    @Override
    protected Join rewriteJoin(final Join join) throws Exception
    {
        Expression left = peekScope() instanceof Expression ? (Expression) peekScope() : null;
        Join result = super.rewriteJoin(join);
        RowMode type = result.getJoinType();
        if ((type == RowMode.LEFT || type == RowMode.RIGHT || type == RowMode.FULL)
                && (paths == null || paths.getPaths().contains(PathSet.toKey(pathOf(left)))))
        {
            return new Join(RowMode.INNER, result.getSource(), result.getCondition(), result.getUsing(), result.getHint());
        }
        return result;
    }

    /** The name of the join whose left source is left, from the FROM sources being rewritten. */
    private String[] pathOf(Expression left)
    {
        List<String> path = new ArrayList<String>();
        for (int i = 0; i + 1 < scopes.size(); i++)
        {
            Object scope = scopes.get(i);
            if (scope instanceof Expression && scope != left && ((Expression) scope).hasParent()
                    && scopes.get(i + 1) == ((Expression) scope).getParent())
            {
                addIfAbsent(path, ((Expression) scope).getAlias());
            }
        }
        addIfAbsent(path, tableName(left));
        return path.toArray(new String[path.size()]);
    }

    private static void addIfAbsent(List<String> path, String name)
    {
        if (QueryUtils.isEmpty(name))
        {
            return;
        }
        if (path.size() > 0 && QueryUtils.equalsIgnoreCase(path.get(path.size() - 1), name))
        {
            return;
        }
        path.add(name);
    }

    private static String tableName(Expression current)
    {
        if (current == null)
        {
            return null;
        }
        if (!QueryUtils.isEmpty(current.getAlias()))
        {
            return current.getAlias();
        }
        if (current.hasParent())
        {
            return tableName(current.getParent());
        }
        return current.getAlias();
    }
}
