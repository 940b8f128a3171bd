package LorbeVel;

import java.util.List;

class CaseExpression extends FunctionEvaluator {
  public CaseExpression(FunctionExpression exp, ParentNode parent,
      QueryNode node, ColumnType colType) {
    super(exp, parent, "CASE", node, colType);
  }

  @Override
  protected Row evaluate(Target data, ColumnSpec info, boolean readOnly)
      throws Exception {
    // The arguments are laid out as: the operand first, then pairs of comparison value and result,
    // then an optional trailing else result.
    List m = getArguments();
    int m_len = m.size();

    int idx = 0;
    boolean matched = false;
    Row val = evaluateArgument((Clause) m.get(idx++),
        data, readOnly);
    // When the operand is SQL NULL, this becomes the searched form, where each condition is tested
    // for TRUE instead of compared with the operand.
    boolean nullableValue = val != TypedConstant.NULL;
    Object result = null;

    QueryContext3 ec = getContext();

    for (; idx + 1 < m_len && !matched;) {
      Row cmp = evaluateArgument((Clause) m.get(idx++),
          data, readOnly);
      if (nullableValue) {
        matched = val.compare(cmp, ec) == 0;
      } else {
        matched = cmp.compare(TriState.TRUE, ec) == 0;
      }
      if (matched) {
        result = evaluateArgument((Clause) m.get(idx),
            data, readOnly).getValue();
        break;
      }
      // This skips the result of an unmatched pair, so idx lands on the next comparison or on the
      // else argument.
      idx++;
    }

    if (!matched && idx < m_len) {
      result = evaluateArgument((Clause) m.get(idx),
          data, readOnly).getValue();
    }

    Object res = null;
    // If nothing matched and there is no else, the result stays null and the expression yields
    // null.
    if (result != null) {
      IDataType thisType = getDescriptor().getDataType();
      res = thisType.convert(result, info.getCulture(), info.getOptions(),
          null);
    }
    return new IndexedValue2(res, info.getCulture(), ec.getSettings());
  }

}
