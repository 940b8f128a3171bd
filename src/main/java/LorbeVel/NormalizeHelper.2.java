package LorbeVel;

import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Rewrites literal values in assignments and comparisons so that strings typed in the session
 * locale are reformatted, and 0/1 against boolean columns become false/true.
 */
public class NormalizeHelper extends ExpressionRewriter {

    private final ConnectionContext2 context;
    private Column[] columns;

    public NormalizeHelper(ConnectionContext2 context) {
        this.context = context;
    }

    public void setColumns(Column[] columns) {
        this.columns = columns;
    }

    @Override
    protected Expression2 rewriteExpression(Expression2 expression) throws Exception {
        // Only assignments in the COLUMNS clause that carry a value are normalized; everything
        // else goes through the base rewriter.
        if (currentClause == ClauseType.COLUMNS && expression instanceof Assignment) {
            Assignment assignment = (Assignment) expression;
            if (assignment.getValue() != null) {
                return (Expression2) normalizeAssignment(assignment, null);
            }
        }
        return super.rewriteExpression(expression);
    }

    @Override
    protected Condition rewriteCondition(Condition condition) throws Exception {
        if (condition instanceof Condition2) {
            Condition2 condition2 = (Condition2) condition;
            Expression left = condition2.getLeft();
            Expression right = condition2.getRight();

            // A literal on the left is rebuilt with a type inferred from its Java value: numeric,
            // boolean, or else string. A null value becomes a null literal.
            if (TokenParser.isLiteral(left)) {
                Literal n = (Literal) left;
                if (n != null) {
                    SqlValue value = n.getValue();
                    Object data = value.getValue();
                    if (data == null) {
                        left = new Literal(SqlValue.nullValue());
                    } else {
                        if (MetadataService.isNumeric(data)) {
                            left = new Literal(ValueType.NUMBER, value.getString((String) null));
                        } else if (data instanceof Boolean) {
                            left = new Literal(ValueType.BOOLEAN, value.getString((String) null));
                        } else {
                            left = new Literal(ValueType.STRING, value.getString((String) null));
                        }
                    }
                }
            }

            // Only an assignment compared with a literal is normalized, on either side. The
            // literal side is replaced and the assignment is kept as it was.
            if (left instanceof Assignment && right instanceof Literal) {
                right = normalizeAssignment((Assignment) left, (Literal) right);
            } else if (left instanceof Literal && right instanceof Assignment) {
                left = normalizeAssignment((Assignment) right, (Literal) left);
            }

            // A new condition is built only when a side was replaced. Otherwise the base rewriter
            // handles the original.
            if (left != condition2.getLeft() || right != condition2.getRight()) {
                return new Condition2(left, condition2.getOperator(), condition2.getModifier(), right);
            }
        }
        return super.rewriteCondition(condition);
    }

    /**
     * A null literal means the call comes from an assignment, and the assignment's own literal
     * value is used. The result is then an Assignment rather than a bare literal.
     */
    private Expression normalizeAssignment(Assignment assignment, Literal literal) throws Exception {
        boolean isComparison = true;
        if (literal == null) {
            isComparison = false;
            if (assignment.getValue() instanceof Literal) {
                literal = (Literal) assignment.getValue();
            }
        }

        if (literal != null && !literal.isNull()) {
            SqlValue value = literal.getValue();
            if (value != null && value.getType() != ValueType.NULL) {
                Locale baseLocale = context.getSession().getLocale();
                Locale englishLocale = Locale.US;

                Object data = value.getValue();
                String normalizedValue = null;
                if (data instanceof String) {
                    // Bit-to-boolean mapping is opt-in through the AllowNormalizeBitAsBool
                    // setting, which defaults to false.
                    if (context.getBoolean("AllowNormalizeBitAsBool", false)) {
                        normalizedValue = normalizeBit(assignment.getName(), value.getType(), (String) data);
                    }

                    // Number reformatting is skipped when the session locale is already US,
                    // because the text would come out unchanged.
                    if (normalizedValue == null && isNumeric(value.getType()) && !sameLocale(baseLocale, englishLocale)) {
                        TableName tableName = tableNameResolver.toTableName(
                                assignment.getTable() == null ? null : assignment.getTable().getAlias());
                        // The column type is looked up in the metadata of the assignment's table,
                        // keyed by the lowercased table name.
                        normalizedValue = normalizeNumber((ColumnList2) context
                                .getColumnMetadata(tableNameResolver).get(tableName.getName().toLowerCase()), assignment
                                        .getName(), (String) data, englishLocale, baseLocale);
                    }
                }

                // A new literal is built only when the text actually changed. It is tagged with
                // the session locale so it is read back in that locale.
                if (normalizedValue != null && !((String) data).equals(normalizedValue)) {
                    literal = new Literal(null, new SqlValue(value.getType(), normalizedValue, baseLocale));
                    if (isComparison) {
                        return literal;
                    }
                    if (assignment.isQualified()) {
                        return new Assignment(assignment.getTable(), assignment.getName(), assignment
                                .getQualifier(), (Literal) literal);
                    }
                    return new Assignment(assignment.getTable(), assignment.getName(), (Literal) literal);
                }
            }
        }

        if (isComparison) {
            return literal;
        }
        return assignment;
    }

    private boolean sameLocale(Locale l1, Locale l2) {
        if (l1 == null) {
            return l2 == null;
        }
        return l1.equals(l2);
    }

    /**
     * Parses text in the from locale and reformats it in the to locale, for DOUBLE and DECIMAL
     * columns only. An unknown column counts as VARCHAR and is returned unchanged, as is any parse
     * failure.
     */
    private String normalizeNumber(ColumnList2 columns, String columnName, String value, Locale from, Locale to) {
        if (value != null && value.length() > 0 && columns != null && columns.size() > 0) {
            String result = value;
            int headerType = Types.VARCHAR;
            if (columns.containsColumn(columnName)) {
                try {
                    headerType = columns.getColumnType(columnName);
                } catch (Exception ex) {
                    return result;
                }
            }

            // For example, with from = US and to = German, "1234.5" parses to 1234.5 and is
            // written as "1234,5", without grouping.
            if (headerType == Types.DOUBLE) {
                try {
                    Number number = NumberFormat.getInstance(from).parse(value);
                    result = formatDouble(number.doubleValue(), to);
                } catch (Exception e) {
                }
            } else if (headerType == Types.DECIMAL) {
                // DECIMAL values are parsed as BigDecimal with unlimited fraction digits, so
                // precision is not lost through a double.
                try {
                    DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance(from);
                    formatter.setMaximumFractionDigits(Integer.MAX_VALUE);
                    formatter.setParseBigDecimal(true);
                    Number number = formatter.parse(result);
                    result = formatNumber(number, to);
                } catch (Exception e) {
                }
            }
            return result;
        }

        return value;
    }

    /**
     * Maps "0" to "false" and "1" to "true" for NUMBER literals assigned to BOOLEAN columns of the
     * set columns. Any other case returns null, meaning no change.
     */
    private String normalizeBit(String columnName, ValueType type, String value) {
        if (type != ValueType.NUMBER) {
            return null;
        }

        ColumnList2 columns = this.columns == null ? new ColumnList2() : new ColumnList2(this.columns);
        if (!columns.containsColumn(columnName)) {
            return null;
        }

        try {
            if (columns.getColumnType(columnName) != Types.BOOLEAN) {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }

        int intValue;
        try {
            // Unparseable text yields -1, which matches neither 0 nor 1 and so returns null.
            intValue = StringUtils.parseInt(value, -1);
        } catch (Exception ex) {
            return null;
        }

        if (intValue == 0) {
            return "false";
        }
        if (intValue == 1) {
            return "true";
        }
        return null;
    }

    private static boolean isNumeric(ValueType type) {
        if (type == ValueType.NUMBER) {
            return true;
        }
        return false;
    }

    public static String formatDouble(double value, Locale locale) {
        NumberFormat formatter = NumberFormat.getInstance(locale);
        formatter.setGroupingUsed(false);
        return formatter.format(value);
    }

    public static String formatNumber(Number value, Locale locale) {
        NumberFormat formatter = NumberFormat.getInstance(locale);
        formatter.setGroupingUsed(false);
        return formatter.format(value);
    }
}
