package LorbeVel;

import java.util.ArrayList;

/**
 * A list that applies include and exclude rules to files as they are added; folders are always
 * kept and plain add goes through the same check.
 */
public class ObjectFilterList
  extends ArrayList<StorageNode>
  
{
  private final ArrayList<ValueHolder2> includeRules;
  private final ArrayList<ValueHolder2> excludeRules;
  private final boolean applyRules;

  public ObjectFilterList(ArrayList<ValueHolder2> includeRules, ArrayList<ValueHolder2> excludeRules, boolean applyRules)
  {
    this.includeRules = includeRules;
    this.excludeRules = excludeRules;
    this.applyRules = applyRules;
  }

  public boolean addIfMatched(StorageNode node) {
    if ((this.applyRules) && (node.isFile())) {
      // A file is dropped when it matches any exclude rule or fails the include rules; an empty
      // include list counts as no match, so it drops every file.
      if ((matchesRules(node, this.excludeRules)) || (!(matchesRules(node, this.includeRules))))
        return false;
      return super.add(node); }
    return super.add(node);
  }

  public boolean addAllMatched(ArrayList<StorageNode> list) {
    if (list.size() > 0) {
      for (StorageNode node : list) {
        addIfMatched(node);
      }
    }

    return true;
  }

  /**
   * Date rules must all hold, while wildcard rules need only one match; with no wildcard rules the
   * date rules alone decide.
   */
  private boolean matchesRules(StorageNode node, ArrayList<ValueHolder2> rules) {
    if ((rules == null) || (rules.size() == 0))
      return false;
    boolean matchedWildcard = false;
    boolean isWildcard = false;
    boolean result = true;
    
    for (ValueHolder2 rule : rules) {
      DateTimeValue date;
      if (rule.isDateFilter) {
        date = null;
        // Rules named "CreatedDate" read getCreatedTime and "ModifiedDate" read getLastModified, with -1
        // meaning the value is absent and the rule is skipped.
        if ((rule.dateField.startsWith("CreatedDate")) && (node.getCreatedTime() != -1L))
          date = DateTimeValue.fromEpochMillis(node.getCreatedTime(), true);
        else if ((rule.dateField.startsWith("ModifiedDate")) && (node.getLastModified() != -1L)) {
          date = DateTimeValue.fromEpochMillis(node.getLastModified(), true);
        }

        if (date != null) {
          ComparisonOperator comparator = rule.operator;
          DateTimeValue threshold = (DateTimeValue)rule.value;
          if (comparator == ComparisonOperator.BIGGER_EQUAL)
            result = date.compareTo(threshold) >= 0;
          else if (comparator == ComparisonOperator.BIGGER)
            result = date.compareTo(threshold) == 1;
          else if (comparator == ComparisonOperator.SMALLER)
            result = date.compareTo(threshold) < 0;
          else if (comparator == ComparisonOperator.SMALLER_EQUAL) {
            result = date.compareTo(threshold) <= 0;
          }
        }

        if (!(result)) return false;
      }
      else {
        isWildcard = true;
        String pattern = (String)rule.value;
        if (!(matchedWildcard))
        {
          // "NOEXT" matches names with no dot.
          if ((StringUtils.equalsIgnoreCase(pattern, "NOEXT")) && (node.getName().indexOf(46) == -1))
          {
            matchedWildcard = true;
          }

          matchedWildcard |= StringUtils.matchesWildcard(pattern, node.getName());
          String wildcard = pattern;

          // A bare extension pattern also matches as "*.ext"
          if (wildcard != null) {
            int length = wildcard.length();
            if (length > 0) {
              char start = wildcard.charAt(0);
              // For example "txt" becomes "*.txt" and ".txt" becomes "*.txt", while "*.txt" stays
              // as it is.
              if (start == '.')
                wildcard = "*" + wildcard;
              else if (start != '*')
                wildcard = "*." + wildcard;
            }
          }

          matchedWildcard |= StringUtils.matchesWildcard(wildcard, node.getName());
        }
      }
    }

    return ((!(isWildcard)) || (matchedWildcard));
  }

  @Override
  public boolean add(StorageNode element)
  {
    return addIfMatched(element);
  }
}
