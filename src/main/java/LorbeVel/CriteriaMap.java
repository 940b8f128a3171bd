package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Sorted map from record to its disjunction, ordered by the context's comparator, with a separate
 * table holding each record's combiner mode.
 */
class CriteriaMap extends TreeMap<ComparableRecord, Disjunction> {
  private final QueryContext3 context;
  private final Hashtable<ComparableRecord, Combiner> modes;

  public CriteriaMap(ComparableRecord record, Disjunction expression, QueryContext3 context) {
    this(record, expression, context, Combiner.AND);
  }

  public CriteriaMap(ComparableRecord record, Disjunction expression, QueryContext3 context, Combiner combiner) {
    super(context.getComparator());
    this.context = context;
    modes = new Hashtable();
    putEntry(record, expression, combiner);
  }

  /**
   * Reports one mode shared by every entry: MIXED as soon as two entries differ or any entry is
   * MIXED, and AND for an empty map.
   */
  public Combiner combiner() {
    Combiner combiner = Combiner.NULL;
    for (ComparableRecord record : keySet()) {
      Combiner mode = getMode(record);
      if (mode == Combiner.MIXED) {
        return Combiner.MIXED;
      }

      if (combiner == Combiner.NULL) {
        combiner = mode;
      } else if (combiner != mode) {
        return Combiner.MIXED;
      }
    }

    return (combiner == Combiner.NULL) ? Combiner.AND : combiner;
  }

  private Combiner getMode(ComparableRecord record) {
    return getModeOr(record, Combiner.AND);
  }

  /**
   * Records with no stored mode fall back to the given default instead of null.
   */
  private Combiner getModeOr(ComparableRecord record, Combiner combiner) {
    return (modes.containsKey(record)) ? modes.get(record) : combiner;
  }

  /**
   * Map entry and mode are always written together so the two tables keep the same keys.
   */
  private void putEntry(ComparableRecord record, Disjunction expression, Combiner combiner) {
    put(record, expression);
    modes.put(record, combiner);
  }

  /**
   * NULL acts as the identity, so merging NULL with OR yields OR; two different real modes give
   * MIXED.
   */
  private Combiner mergeModes(Combiner mode1, Combiner mode2) {
    if (mode1 == Combiner.NULL) {
      return mode2;
    }
    if (mode2 == Combiner.NULL) {
      return mode1;
    }

    return (mode1 == mode2) ? mode1 : Combiner.MIXED;
  }

  /**
   * Conjoins entries key by key; keys present on one side only are still conjoined with null.
   * Entries whose result is null are dropped, and the method returns null if nothing survives.
   */
  public CriteriaMap propagateValues(CriteriaMap map, PropagationMode propagationMode, MetadataResolver resolver) throws Exception {
    Preconditions.check((propagationMode == PropagationMode.ValuePropagation) || (propagationMode == PropagationMode.Optimized));

    CriteriaMap result = null;
    for (ComparableRecord record : keySet()) {
      Disjunction expr = get(record).conjoin(((map != null) && map.containsKey(record)) ? map.get(record) : null, propagationMode, resolver, context);
      if (expr == null) {
        continue;
      }

      Combiner combiner;
      if (map == null) {
        combiner = getMode(record);
      } else {
        Combiner mine = getMode(record);
        // When the other map has no mode for this record, our own mode is passed as the default,
        // so the merge keeps it unchanged.
        combiner = mergeModes(mine, map.getModeOr(record, mine));
      }
      if (result == null)
        result = new CriteriaMap(record, expr, context, combiner);
      else {
        result.putEntry(record, expr, combiner);
      }
    }

    if (map != null) {
      for (ComparableRecord record : map.keySet()) {
        if (containsKey(record))
          continue;
        Disjunction expr = map.get(record).conjoin(null, propagationMode, resolver, context);
        if (expr == null) {
          continue;
        }

        Combiner combiner = map.getMode(record);
        if (result == null)
          result = new CriteriaMap(record, expr, context, combiner);
        else {
          result.putEntry(record, expr, combiner);
        }
      }
    }
    return result;
  }

  /**
   * Disjoins entries key by key; like propagateValues, returns null when every result is null.
   */
  public CriteriaMap propagateEither(CriteriaMap map, PropagationMode propagationMode, MetadataResolver resolver) throws Exception {
    Preconditions.check((propagationMode == PropagationMode.ValuePropagation) || (propagationMode == PropagationMode.Optimized));

    CriteriaMap result = null;
    for (ComparableRecord combinerName : keySet()) {
      Disjunction expr = get(combinerName).disjoin((map != null) && map.containsKey(combinerName) ? map.get(combinerName) : null, propagationMode, resolver, context);
      if (expr == null) {
        continue;
      }

      Combiner combiner;
      // A key present on only one side is marked OR merged with its own mode, so an AND entry
      // becomes MIXED.
      if ((map == null) || (!map.containsKey(combinerName))) {
        combiner = mergeModes(Combiner.OR, getMode(combinerName));
      } else {
        Combiner mine = getMode(combinerName);
        Combiner theirs = map.getMode(combinerName);
        // A key on both sides is marked AND merged with both modes, so any OR involved turns it
        // MIXED.
        combiner = mergeModes(Combiner.AND, mergeModes(mine, theirs));
      }
      if (result == null)
        result = new CriteriaMap(combinerName, expr, context, combiner);
      else {
        result.putEntry(combinerName, expr, combiner);
      }
    }

    if (map != null) {
      for (ComparableRecord combinerName : map.keySet()) {
        if (containsKey(combinerName))
          continue;
        Disjunction expr = map.get(combinerName);
        Combiner combiner = mergeModes(Combiner.OR, map.getMode(combinerName));
        Disjunction expr2 = expr.disjoin(null, propagationMode, resolver, context);
        if (expr2 == null) {
          continue;
        }
        if (result == null)
          result = new CriteriaMap(combinerName, expr2, context, combiner);
        else {
          result.putEntry(combinerName, expr2, combiner);
        }
      }
    }
    return result;
  }

  /**
   * Negates every entry and keeps its mode; null results are dropped, and the method returns null
   * if none remain.
   */
  public CriteriaMap bindAll(PropagationMode propagationMode, MetadataResolver resolver) throws Exception {
    CriteriaMap result = null;
    for (ComparableRecord combinerName : keySet()) {
      Disjunction expr = get(combinerName).negate(propagationMode, resolver, context);
      if (expr == null) {
        continue;
      }

      Combiner combiner = getMode(combinerName);
      if (result == null)
        result = new CriteriaMap(combinerName, expr, context, combiner);
      else {
        result.putEntry(combinerName, expr, combiner);
      }
    }
    return result;
  }

  /**
   * Removes non-empty entries that stripTrivial reduces to null. Empty disjunctions are kept.
   * Returns null instead of an empty map when every entry would go.
   */
  public CriteriaMap pruneUnresolved(PropagationMode propagationMode) {
    List removeList = null;
    for (ComparableRecord combinerName : keySet()) {
      Disjunction expr = get(combinerName);
      if ((expr.size() > 0) && (expr.stripTrivial(propagationMode) == null)) {
        if (removeList == null) {
          removeList = new ArrayList();
        }
        removeList.add(combinerName);
      }
    }
    if (removeList == null) {
      return this;
    }
    if (removeList.size() == size()) {
      return null;
    }

    // Removal happens after the scan, since removing keys while iterating keySet would fail.
    for (Object removeList1 : removeList) {
      ComparableRecord combinerName = (ComparableRecord)removeList1;
      remove(combinerName);
    }
    return this;
  }

  /**
   * Mutates the records in place, so other holders of the same record objects see the shift too.
   */
  public void remapIndices(TableName table, int version) throws Exception {
    // shift every record that belongs to the given table
    for (Disjunction expr : values()) {

      // shift the expression's own record
      ComparableRecord combinerName = expr.getExpression();
      if (QueryUtils.equalsIgnoreCase(combinerName.getTypeName(), table.getAlias())) {
        combinerName.shift(version);
      }

      // shift the records of all constraints
      Iterator it2 = expr.iterator();
      while (it2.hasNext()) {
        PredicateList l = (PredicateList) it2.next();
        for (Constraint pred : l) {
          ComparableRecord spec = pred.getRecord();
          if (QueryUtils.equalsIgnoreCase(spec.getTypeName(), table.getAlias())) {
            spec.shift(version);
          }
        }
      }
    }
  }

  public QueryContext3 getContext() {
    return context;
  }

  enum Combiner {
    AND, OR, MIXED, NULL;
  }
}
