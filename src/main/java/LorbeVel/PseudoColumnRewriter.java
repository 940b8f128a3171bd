package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Marks column references and function calls in comparison predicates as pseudo columns. It does
 * this by giving them column metadata with IsPseudoColumn set to true. Matches come from the
 * PseudoColumns and PseudoFunctions settings and from per-table metadata.
 */
public class PseudoColumnRewriter
  extends SqlTreeTransformer
{
  private String[] pseudoColumns;
  private String[] pseudoFunctions;
  private Hashtable<String, ColumnArrayMetadata> tableMetadata;

  public PseudoColumnRewriter(SettingsProvider2 settings, Hashtable<String, ColumnArrayMetadata> meta)
  {
    this.pseudoColumns = settings.getStrings(ConnectionProperty2.PseudoColumns, (String[])null);
    this.pseudoFunctions = settings.getStrings(ConnectionProperty2.PseudoFunctions, (String[])null);
    this.tableMetadata = meta;
  }

  @Override
  protected Condition rewriteCondition(Condition expr) throws Exception {
    // On the left, column references, function calls and composite steps are checked. On the
    // right, function calls are checked only inside a composite, and a wrapped value is visited
    // instead.
    if ((expr instanceof ComparisonPredicate)) {
      ComparisonPredicate comp = (ComparisonPredicate)expr;
      if ((comp.getLeft() instanceof ColumnRef))
        tagIdentifier((ColumnRef)comp.getLeft());
      else if ((comp.getLeft() instanceof FunctionExpression)) {
        tagColumn((FunctionExpression)comp.getLeft());
      }
      else if ((comp.getLeft() instanceof CompositeTask)) {
        Expression2[] list = ((CompositeTask)comp.getLeft()).getSteps();
        for (int i = 0; i < list.length; i++) {
          Expression2 sub = list[i];
          if ((sub instanceof ColumnRef))
            tagIdentifier((ColumnRef)sub);
          else if ((sub instanceof FunctionExpression)) {
            tagColumn((FunctionExpression)sub);
          }
        }
      }

      if ((comp.getRight() instanceof ColumnRef))
        tagIdentifier((ColumnRef)comp.getRight());
      else if ((comp.getRight() instanceof WrappedValue)) {
        visit(((WrappedValue)comp.getRight()).getWrapped());
      }
      else if ((comp.getRight() instanceof CompositeTask)) {
        Expression2[] list = ((CompositeTask)comp.getRight()).getSteps();
        for (int i = 0; i < list.length; i++) {
          Expression2 sub = list[i];
          if ((sub instanceof ColumnRef))
            tagIdentifier((ColumnRef)sub);
          else if ((sub instanceof FunctionExpression)) {
            tagColumn((FunctionExpression)sub);
          }
        }
      }
    }
    // Called after tagging, so the base transformer still walks the rest of the condition.
    return super.rewriteCondition(expr);
  }

  private void tagColumn(FunctionExpression fie) {
    if (!isPseudoFunction(fie.getFunctionName())) {
      return;
    }

    ColumnInfo info = fie.getInfo();
    // Without existing metadata, a placeholder is made that uses the function name as the column
    // name.
    if (info == null) {
      info = new ColumnInfo(new ColumnSpec(-1, "", "", "", fie.getFunctionName(), fie.getDataType(), 0, 0, 0, 0, false, false, false, true, true, false, false, null, null, (List<String>) null));

      fie.setInfo(info);
    }

    ColumnSpec column = info.getColumn();

    // A flat key, value list. It replaces any property list the column already had; every other
    // field is copied across.
    List props = new ArrayList();
    props.add("IsPseudoColumn");
    props.add("true");

    info.setColumn(new ColumnSpec(column.getId(), column.getCatalog(), column.getSchema(), column.getTable(), column.getColumn(), column.getDataType(), column.getDecimalDigits(), column.getPrecision(), column.getScale(), column.getRadix(), column.isUnsigned(), column.isAutoIncrement(), column.isNullable(), column.isSearchable(), column.isCaseSensitive(), column.isFixedScale(), column.isReadOnly(), column.getDefaultValue(), column.getComment(), props));
  }

  private void tagIdentifier(ColumnRef column)
    throws ODataException
  {
    String table = column.getTableName();
    // A blank table is looked up under the empty name, so unqualified references can still hit
    // per-table metadata kept under it.
    if (StringUtils.isBlank(table)) {
      table = "";
    }

    if (isPseudoColumn(table, column.getColumnName())) {
      ColumnInfo info = column.getColumnInfo();
      if (info == null) {
        info = new ColumnInfo(new ColumnSpec(-1, "", "", "", column.getColumnName(), column.getDataType(), 0, 0, 0, 0, false, false, false, true, true, false, false, null, null, (List<String>) null));

        column.setColumnInfo(info);
      }

      ColumnSpec cc = info.getColumn();

      List props = new ArrayList();
      props.add("IsPseudoColumn");
      props.add("true");

      info.setColumn(new ColumnSpec(cc.getId(), cc.getCatalog(), cc.getSchema(), cc.getTable(), cc.getColumn(), cc.getDataType(), cc.getDecimalDigits(), cc.getPrecision(), cc.getScale(), cc.getRadix(), cc.isUnsigned(), cc.isAutoIncrement(), cc.isNullable(), cc.isSearchable(), cc.isCaseSensitive(), cc.isFixedScale(), cc.isReadOnly(), cc.getDefaultValue(), cc.getComment(), props));
    }
  }

  private boolean isPseudoColumn(String table, String column)
    throws ODataException
  {
    boolean result = false;

    if (this.pseudoColumns != null) {
      // Each configured entry is parsed as an optionally table-qualified column. An entry without
      // a table, or a reference without one, matches on column name alone. Names compare
      // case-insensitively, and entries that fail to parse are skipped.
      String[] candidates = this.pseudoColumns; int count = candidates.length; for (int i = 0; i < count; i++) { String test = candidates[i];
        try {
          ColumnRef ident = TokenParser.parseColumnRef(new Tokenizer(test));
          if (ident == null) {
            continue;
          }
          String tableName = ident.getTableName();
          if (((StringUtils.isBlank(tableName)) || (StringUtils.isBlank(table)) || (StringUtils.equalsIgnoreCase(table, tableName))) && (StringUtils.equalsIgnoreCase(column, ident.getColumnName())))
          {
            return true;
          }
        }
        catch (Exception ex) {
        } }

    }
    // Metadata lookup uses the table name as an exact key. The column must exist there with
    // IsPseudoColumn true, and a lookup error counts as not pseudo.
    if (this.tableMetadata != null) {
      ColumnArrayMetadata meta = this.tableMetadata.get(table);
      if (meta != null)
        try {
          if ((meta.hasColumn(column)) && (StringUtils.toBoolean(meta.getColumnProperty(column, "IsPseudoColumn"), false))) {
            result = true;
          }
          else
            result = false;
        }
        catch (Exception ex)
        {
          result = false;
        }
    }

    return result;
  }

  private boolean isPseudoFunction(String function) {
    boolean result = false;

    // Compared case-insensitively with the configured names. Without a list, no function is
    // pseudo.
    if (this.pseudoFunctions != null) {
      String[] candidates = this.pseudoFunctions; int count = candidates.length; for (int i = 0; i < count; i++) { String test = candidates[i];
        if (StringUtils.equalsIgnoreCase(test, function)) {
          return true;
        }
      }
    }
    return result;
  }
}
