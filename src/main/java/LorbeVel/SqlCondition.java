package LorbeVel;

import java.util.ArrayList;
import java.util.List;

// A where-clause condition: its SQL text, an optional known truth value and a value map
// that is used to optimize combined conditions by comparing field values.
class SqlCondition {
  private String sqlText;
  private Boolean truth;
  private final boolean active;
  private final boolean unsafe;
  private CriteriaMap valueMap;

  /**
   * An empty or missing SQL text is stored as "1=1", so getSqlText never returns empty and joins
   * stay valid SQL.
   */
  public SqlCondition(boolean active, String sqlText, Boolean truth, boolean unsafe, CriteriaMap valueMap) {
    this.active = active;
    this.sqlText = sqlText;
    if (QueryUtils.isEmpty(this.sqlText))
      this.sqlText = "1=1";
    this.truth = truth;
    this.unsafe = unsafe;
    this.valueMap = valueMap;
  }

  /**
   * An inactive side is written as "1=1", so it drops out of the AND/OR without changing the
   * result. Example: active "a=1" AND inactive gives "(a=1 AND 1=1)".
   */
  private static String joinSql(SqlCondition left, SqlCondition right, String op) {
    return "(" + (left.isActive() ? left.getSqlText() : "1=1") + op + (right.isActive() ? right.getSqlText() : "1=1") + ")";
  }

  public Boolean getTruth() {
    return truth;
  }

  public String getSqlText() {
    return sqlText;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isUnknown() {
    return truth == null;
  }

  public boolean isFalse() {
    return truth != null && truth.equals(false);
  }

  public boolean isTrue() {
    return truth != null && truth.equals(true);
  }

  // AND
  public void mergeInto(SqlCondition self, List<SqlCondition> list, QueryContext3 ctx) throws Exception {
    Boolean newTruth = null;
    if (isTrue()) {
      if (self.isUnknown()) {
        list.add(self);
        return;
      }
      else
        newTruth = self.truth;
    }
    else if (self.isTrue()) {
      if (isUnknown()) {
        list.add(this);
        return;
      }
      else
        newTruth = truth;
    }
    else if (isFalse() || self.isFalse())
      newTruth = false;

    boolean newActive = isActive() && self.isActive();
    boolean newUnsafe = unsafe || self.unsafe;
    CriteriaMap newValueMap = null;
    // Value maps are merged only while the truth is still unknown and both sides are active; a
    // known truth needs no field-level optimization.
    if (newTruth == null && newActive && valueMap != null && self.valueMap != null) {
      newValueMap = CriteriaMerger.mergeAnd(valueMap, self.valueMap, PropagationMode.ValuePropagation, ctx.getOptimizer());
    }

    StringBuilder stringBuilder = null;
    if (newValueMap != null) {
      ProcessListener qm = ExecModel.getTracer(ctx.getSchemaInfo());
      String opText = joinOperator(newValueMap, " AND ");
      List<List<Disjunction>> andedConditions = null;
      List<Disjunction> simpleConditions = null;
      if (opText != null) {
        for (Disjunction sc : newValueMap.values()) {
          // Inside an AND merge, a true entry marks the whole condition as empty and false, drops
          // the rebuilt text and map, and emits a warning trace.
          if (sc.isTrue()) {
            newTruth = false;
            stringBuilder = null;
            newValueMap = null;
            andedConditions = null;
            qm.onRequest(QueryLogMessage.whereOptimizedEmpty, TraceLevel.WARNING);
            break;
          }
          List<Disjunction> disjunctions = sc.splitOn(ctx);
          // An entry that splits into more than one disjunction is expanded later as a cross
          // product; all others are ANDed into the rebuilt text.
          if (disjunctions != null && disjunctions.size() > 1) {
            if (andedConditions == null)
              andedConditions = new ArrayList<>();
            andedConditions.add(disjunctions);
          } else {
            if (simpleConditions == null)
              simpleConditions = new ArrayList<>();
            String temp = sc.toExpressionString();
            stringBuilder = stringBuilder == null ? new StringBuilder().append("(" + temp + ")") : stringBuilder.append(opText + "(" + temp + ")");
            simpleConditions.add(sc);
          }
        }
      }
      // When an expansion happened, the resulting conditions replace the single merged one. Each
      // split list is combined with those built so far, and the simple entries are applied last.
      if (andedConditions != null && list != null) {
        List<SqlCondition> addedConditions = new ArrayList<>();
        for (List<Disjunction> disjunctions : andedConditions) {
          List<SqlCondition> combinedConditions = toConditions(disjunctions, ctx);
          addedConditions = combineAll(combinedConditions, addedConditions, ctx);
        }
        if (simpleConditions != null) {
          List<SqlCondition> combinedConditions = toConditions(simpleConditions, ctx);
          addedConditions = combineAll(combinedConditions, addedConditions, ctx);
        }
        list.addAll(addedConditions);
        return;
      }

      // The trace is written only when a real listener is present and the rebuilt text differs,
      // ignoring case, from the plain "(left) AND (right)".
      if (!(qm instanceof NoOpListener) && stringBuilder != null) {
        String leftSql = getSqlText();
        String rightSql = self.getSqlText();
        String oldSql = "(" + leftSql + ") AND (" + rightSql + ")";
        if (!QueryUtils.equalsIgnoreCase(stringBuilder.toString(), oldSql))
          qm.onRequest(QueryLogMessage.whereRearranged.append(stringBuilder.toString() + QueryLogMessage.whereOldCriteria.getText() + oldSql + QueryLogMessage.closingBracket.getText()), TraceLevel.WARNING);
      }
    }

    if (stringBuilder == null) {
      // Two identical texts, ignoring case, collapse to this condition instead of "(x AND x)".
      if (QueryUtils.equalsIgnoreCase(getSqlText(), self.getSqlText())) {
        list.add(this);
        return;
      } else {
        stringBuilder = new StringBuilder(joinSql(this, self, " AND "));
      }
    }
    list.add(new SqlCondition(newActive, stringBuilder.toString(), newTruth, newUnsafe, newValueMap));
  }

  /**
   * Each disjunction becomes an active, unknown-truth condition marked unsafe, with its own value
   * map.
   */
  private List<SqlCondition> toConditions(List<Disjunction> disjunctions, QueryContext3 ctx) throws Exception {
    List<SqlCondition> list = new ArrayList<>();
    for (Disjunction sc : disjunctions) {
      String temp = sc.toExpressionString();
      CriteriaMap valueMap = new CriteriaMap(sc.getExpression(), sc, ctx);
      SqlCondition dc = new SqlCondition(true, temp, null, true, valueMap);
      list.add(dc);
    }
    return list;
  }

  /**
   * The first call, with list2 empty, takes list1 as it is. Later calls AND every pair, so 2
   * conditions by 3 conditions give up to 6.
   */
  private List<SqlCondition> combineAll(List<SqlCondition> list1, List<SqlCondition> list2, QueryContext3 ctx) throws Exception {
    if (list2.isEmpty()) {
      list2.addAll(list1);
    } else {
      List<SqlCondition> merged = new ArrayList<>();
      for (SqlCondition d2 : list1) {
        for (SqlCondition d1 : list2) {
          d1.mergeInto(d2, merged, ctx);
        }
      }
      return merged;
    }
    return list2;
  }

  /**
   * Returns null when the map's combiner is neither OR nor AND, and callers then skip rebuilding
   * text from the map.
   */
  private String joinOperator(CriteriaMap vm, String operator) {
    if (vm == null)
      return operator;
    CriteriaMap.Combiner c = vm.combiner();
    return (c == CriteriaMap.Combiner.OR) ? " OR " : (c == CriteriaMap.Combiner.AND) ? " AND " : null;
  }

  // OR
  public SqlCondition or(SqlCondition self, boolean force, QueryContext3 qc) throws Exception {
    if (!force && (unsafe || self.unsafe) && self.isUnknown() && isUnknown())
      // We cannot tell if any conjunct in any chain is unsafe for SQL/Java
      return null;

    Boolean newTruth = null;
    if (isFalse()) {
      if (self.isUnknown()) {
        return self;
      } else {
        newTruth = self.getTruth();
      }
    } else if (self.isFalse()) {
      if (isUnknown()) {
        return this;
      } else
        newTruth = getTruth();
    } else if (isTrue() || self.isTrue()) {
      newTruth = true;
    }

    boolean newActive = isActive() && self.isActive();

    StringBuilder stringBuilder = null;
    CriteriaMap newValueMap = null;
    if (newTruth == null && newActive && valueMap != null && self.valueMap != null) {
      newValueMap = CriteriaMerger.mergeOr(valueMap, self.valueMap, PropagationMode.ValuePropagation, qc.getOptimizer());
    }

    if (newValueMap != null) {
      String opText = joinOperator(newValueMap, " OR ");
      if (opText != null) {
        // True entries are skipped. If every entry is true, the result becomes the literal TRUE.
        for (Disjunction sc : newValueMap.values()) {
          if (sc.isTrue()) {
            continue;
          }
          String sql = sc.toExpressionString();
          stringBuilder = stringBuilder == null ? new StringBuilder().append("(" + sql + ")") : stringBuilder.append(opText + "(" + sql + ")");
        }
      }
      if (opText != null && stringBuilder == null) {
        stringBuilder = new StringBuilder("TRUE");
        newTruth = true;
      }

      ProcessListener qm = ExecModel.getTracer(qc.getSchemaInfo());
      if (!(qm instanceof NoOpListener) && stringBuilder != null) {
        String leftSql = getSqlText();
        String rightSql = self.getSqlText();
        String oldSql = "(" + leftSql + ") OR (" + rightSql + ")";
        if (!QueryUtils.equalsIgnoreCase(stringBuilder.toString(), oldSql))
          qm.onRequest(QueryLogMessage.whereRearranged.append(stringBuilder.toString() + QueryLogMessage.whereOldCriteria.getText() + oldSql + QueryLogMessage.closingBracket.getText()), TraceLevel.WARNING);
      }
    }

    if (stringBuilder == null)
      stringBuilder = new StringBuilder(joinSql(this, self, " OR "));
      
    return new SqlCondition(newActive, stringBuilder.toString(), newTruth, unsafe || self.unsafe, newValueMap);
  }

  /**
   * Negates this condition in place and returns it. The SQL text is wrapped in NOT first. An
   * inactive condition is forced to true, and any other known truth is flipped.
   */
  public SqlCondition not(QueryContext3 ctx) throws Exception {
    String notSqlText = sqlText != null ? "NOT (" + sqlText + ")" : null;
    this.sqlText = notSqlText;
    CriteriaMap newValueMap = null;
    if (!isActive()) {
      truth = true;
      return this;
    }
    if (isTrue()) {
      truth = false;
    } else if (isFalse()) {
      truth = true;
    }
    StringBuilder stringBuilder = null;
    newValueMap = valueMap == null ? null : valueMap.bindAll(PropagationMode.ValuePropagation, ctx.getOptimizer());
    if (newValueMap != null) {
      String opText = joinOperator(newValueMap, " AND ");
      if (opText != null) {
        for (Disjunction sc : newValueMap.values()) {
          // A true or empty entry stops the rebuild, so the text stays as NOT (...) and the value
          // map is dropped.
          if (sc.isTrue()) {
            stringBuilder = null;
            newValueMap = null;
            break;
          }
          String sql = sc.toExpressionString();
          if (QueryUtils.isEmpty(sql)) {
            stringBuilder = null;
            newValueMap = null;
            break;
          }
          stringBuilder = stringBuilder == null ? new StringBuilder().append("(" + sql + ")") : stringBuilder.append(opText + "(" + sql + ")");
        }
      }

      ProcessListener qm = ExecModel.getTracer(ctx.getSchemaInfo());
      if (!(qm instanceof NoOpListener) && stringBuilder != null && !QueryUtils.equalsIgnoreCase(stringBuilder.toString(), notSqlText))
        qm.onRequest(QueryLogMessage.whereRearranged.append(stringBuilder.toString() + QueryLogMessage.whereOldCriteria.getText() + notSqlText + QueryLogMessage.closingBracket.getText()), TraceLevel.WARNING);
    }

    if (stringBuilder != null)
      this.sqlText = stringBuilder.toString();
    this.valueMap = newValueMap;
    return this;
  }

}
