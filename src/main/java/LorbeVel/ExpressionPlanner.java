package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Compiles a parsed expression into the value-expression tree that works out its result type and
 * value for a column type: constants and bound parameters (a ? with the value bound to its place, as in a
 * join's ON condition) become typed constants, column references read their column,
 * function calls become function nodes (SUM, CAST and MOD type themselves; CASE picks one of its
 * values), arithmetic becomes the EXPR node over its operator and operands, and conditions are boolean.
 */
class ExpressionPlanner
{
    public ValueExpression plan(Expression2 expr) throws Exception
    {
        if (expr == null)
            return new ConstantValueExpression(null);
        if (expr instanceof ColumnRef)
            return new ColumnValue(expr);
        if (expr instanceof FunctionExpression)
        {
            FunctionExpression f = (FunctionExpression) expr;
            List<ValueExpression> args = planAll(f.getArguments());
            String name = f.getName() == null ? "" : f.getName().toUpperCase();
            switch (name)
            {
            case "SUM":
                return new SumFunction2(f, args);
            case "CAST":
                return new CastFunction(f, args);
            case "MOD":
                return new ModFunction3(f, args);
            case "CASE":
                return new CaseValue(f, args);
            case "DISTINCT":
                // The argument of an aggregate over DISTINCT values: the value itself.
                return args.get(0);
            default:
                return new FunctionNode(f, name, args);
            }
        }
        if (expr instanceof AliasExpression)
        {
            AliasExpression f = (AliasExpression) expr;
            List<ValueExpression> args = planAll(f.getArguments());
            String name = f.getFunctionName() == null ? "" : f.getFunctionName().toUpperCase();
            return "EXPR".equals(name) ? new ExprFunction2(f, args) : new FunctionNode(f, name, args);
        }
        if (expr instanceof ArithmeticExpression)
        {
            ArithmeticExpression a = (ArithmeticExpression) expr;
            RowList<Expression2> operands = new RowList<Expression2>();
            operands.add(a.getLeft());
            operands.add(a.getRight());
            List<ValueExpression> args = new ArrayList<ValueExpression>();
            args.add(new ConstantValueExpression(a.getSymbol()));
            args.add(plan(a.getLeft()));
            args.add(plan(a.getRight()));
            return new ExprFunction2(new AliasExpression("EXPR", operands), args);
        }
        if (expr instanceof CastExpression)
        {
            CastExpression c = (CastExpression) expr;
            ColumnList<Expression2> operands = new ColumnList<Expression2>();
            operands.add(c.getOperand());
            List<ValueExpression> args = new ArrayList<ValueExpression>();
            args.add(plan(c.getOperand()));
            args.add(new ConstantValueExpression(c.getTargetType()));
            if (c.getTypeArguments() != null)
                for (String argument : c.getTypeArguments())
                    args.add(new ConstantValueExpression(argument));
            return new CastFunction(new FunctionExpression("CAST", operands), args);
        }
        if (expr instanceof Condition)
            return new BooleanValue(expr);
        if (expr.isConstant() || expr instanceof ColumnExpression && ((ColumnExpression) expr).hasValue())
        {
            Value value = expr.getValue();
            return value == null || value.isNull() ? new ConstantValueExpression(null)
                    : new DecimalExpression(new LiteralValue(value.getType(), value.getValue(), null));
        }
        return new ColumnValue(expr);
    }

    /** The same as {@link #plan}: the connection's expression engine compiles an expression. */
    public ValueExpression compile(Expression2 expr) throws Exception
    {
        return plan(expr);
    }

    private List<ValueExpression> planAll(List<Expression2> arguments) throws Exception
    {
        List<ValueExpression> nodes = new ArrayList<ValueExpression>();
        if (arguments != null)
            for (Expression2 argument : arguments)
                nodes.add(plan(argument));
        return nodes;
    }

    /**
     * A column of the query: its type is the type of the column the column type resolves it to;
     * its value is read from the row by the column's name.
     */
    static final class ColumnValue extends ValueExpression
    {
        private final Expression2 column;

        ColumnValue(Expression2 column)
        {
            this.column = column;
        }

        @Override
        public ResolvedType resolveType(ColumnType type) throws Exception
        {
            Column found = type == null ? null : type.findColumn(this.column);
            return found == null ? null : new ResolvedType(found.getDataType(), found.getSize(), found.getPrecision(), found.getScale());
        }

        @Override
        public Object evaluate(ColumnType type, ResultSet2 rows) throws Exception
        {
            if (rows == null)
                return null;
            ColumnSpec[] columns = rows.getColumns();
            String name = this.column.getColumnName();
            // A qualified column reads the column of its table when the rows say which that is.
            String table = this.column instanceof Column && ((Column) this.column).isQualified() ? ((Column) this.column).getTableName() : null;
            int found = -1;
            for (int i = 0; i < columns.length; i++)
                if (StringUtils.equalsIgnoreCase(name, columns[i].getLabel()) || StringUtils.equalsIgnoreCase(name, columns[i].getName()))
                {
                    if (table == null || StringUtils.equalsIgnoreCase(table, columns[i].getTable()))
                        return rows.getValue(i);
                    if (found < 0)
                        found = i;
                }
            return found < 0 ? null : rows.getValue(found);
        }
    }

    /**
     * CASE as the parser lays out its arguments: the operand (null for the searched form), each WHEN
     * and THEN, then the ELSE when given. With an operand, the first WHEN value equal to it gives its
     * THEN; without, the first WHEN condition that is TRUE; else the ELSE, or NULL. Its type is that of
     * the first THEN (or the ELSE) whose type is known.
     */
    static final class CaseValue extends FunctionNode
    {
        private final boolean hasOperand;

        CaseValue(FunctionExpression f, List<ValueExpression> args)
        {
            super(f, "CASE", args);
            this.hasOperand = f.getArguments().get(0) != null;
        }

        @Override
        public ResolvedType resolveType(ColumnType type) throws Exception
        {
            ResolvedType found = null;
            for (int i = 2; i <= getArgumentCount() && found == null; i += 2)
                found = getArgument(Math.min(i, getArgumentCount() - 1)).resolveType(type);
            return found == null ? ResolvedType.DEFAULT : found;
        }

        @Override
        public Object evaluate(ColumnType type, ResultSet2 rows) throws Exception
        {
            Object operand = hasOperand ? getArgument(0).evaluate(type, rows) : null;
            int i = 1;
            for (; i + 1 < getArgumentCount(); i += 2)
            {
                Object when = getArgument(i).evaluate(type, rows);
                if (Boolean.TRUE.equals(hasOperand
                        ? new ValueComparator(type.getConverter(), false).evaluate(operand, when, ComparisonOperator.EQUAL) : when))
                    return getArgument(i + 1).evaluate(type, rows);
            }
            return i < getArgumentCount() ? getArgument(i).evaluate(type, rows) : null;
        }
    }

    /** A condition: boolean, its value known only when it is constant. */
    static final class BooleanValue extends ValueExpression
    {
        private final Expression2 condition;

        BooleanValue(Expression2 condition)
        {
            this.condition = condition;
        }

        @Override
        public ResolvedType resolveType(ColumnType type)
        {
            return new ResolvedType(Types.BOOLEAN, 1, 1, 0);
        }

        @Override
        public Object evaluate(ColumnType type, ResultSet2 rows) throws Exception
        {
            return this.condition.isConstant() ? this.condition.getValue().getValue() : null;
        }

        @Override
        public boolean isConstant() throws Exception
        {
            return this.condition.isConstant();
        }
    }
}
