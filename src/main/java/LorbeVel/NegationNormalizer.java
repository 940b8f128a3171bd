package LorbeVel;

public class NegationNormalizer extends SqlTreeTransformer
{
  @Override
  protected Condition rewriteCondition(Condition condition) throws Exception
  {
    return NegationNormalizer.normalize(condition);
  }

  /**
   * Walks AND/OR trees and replaces each BooleanExpression wrapper by the negation of its operand,
   * so negations end up at the leaves. Any other node is returned unchanged.
   */
  private static Condition normalize(Condition input) throws Exception
  {
    Condition result = input;
    if (input instanceof LogicalCondition)
    {
      LogicalCondition logical = (LogicalCondition) input;
      Expression2 left = logical.getLeft();
      Expression2 right = logical.getRight();

      if (left instanceof Condition)
      {
        left = normalize((Condition) left);
      }

      if (right instanceof Condition)
      {
        right = normalize((Condition) right);
      }

      // Builds a new node rather than editing the input, so the caller's tree is left as it was.
      result = new LogicalCondition(left, logical.getOperator(), right);
    }
    else if (input instanceof BooleanExpression)
    {
      BooleanExpression bool = (BooleanExpression) input;
      Expression2 source = bool.getExpression();
      if (source instanceof Condition)
      {
        // An operand that is not an AbstractSession leaves the wrapper in place unchanged.
        result = NegationNormalizer.negate((Condition) source);
      }
    }
    return result;

  }

  // Pushes a negation into the condition (De Morgan for logical conditions, inverted operator for comparisons).
  private static Condition negate(Condition input) throws Exception
  {
    Condition result = input;
    if (input instanceof ConstantPredicate)
    {
      // Constants and EXISTS cannot be inverted in place, so they stay wrapped in a
      // BooleanExpression.
      result = new BooleanExpression(input);
    }
    else if (input instanceof ExistsCondition)
    {
      result = new BooleanExpression(input);
    }
    else if (input instanceof LogicalCondition)
    {
      LogicalCondition logical = (LogicalCondition) input;
      Expression2 left = logical.getLeft();
      Expression2 right = logical.getRight();
      // De Morgan: NOT (a AND b) becomes NOT a OR NOT b, and any operator other than And maps to
      // And.
      BoolOp operator = (logical.getOperator() == BoolOp.And) ? BoolOp.Or : BoolOp.And;

      // Normalizing the rebuilt node pushes the two new negations further down the tree.
      result = NegationNormalizer.normalize(new LogicalCondition(new BooleanExpression(left), operator, new BooleanExpression(right)));
    }
    else if (input instanceof BooleanExpression)
    {
      BooleanExpression bool = (BooleanExpression) input;
      Condition inner = (Condition) bool.getExpression();
      // A double negation cancels, so the inner operand is normalized without a wrapper.
      result = NegationNormalizer.normalize(inner);
    }
    else if (input instanceof ComparisonPredicate)
    {
      ComparisonPredicate comparison = (ComparisonPredicate) input;
      switch (comparison.getOperator())
      {
      case EQUAL:
        result = new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.NOT_EQUAL, comparison.getRight());
        break;
      case BIGGER:
        result = new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.SMALLER_EQUAL, comparison.getRight());
        break;
      case BIGGER_EQUAL:
        result = new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.SMALLER, comparison.getRight());
        break;
      case SMALLER:
        result = new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.BIGGER_EQUAL, comparison.getRight());
        break;
      case SMALLER_EQUAL:
        result = new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.BIGGER, comparison.getRight());
        break;
      case NOT_EQUAL:
        result = new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.EQUAL, comparison.getRight());
        break;
      case IS:
        result = new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.IS_NOT, comparison.getRight());
        break;
      case DISTINCT_FROM:
        result = new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.NOT_DISTINCT_FROM, comparison.getRight());
        break;
      case IN:
        result = new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.NOT_IN, comparison.getRight());
        break;
      case IS_NOT:
        result = new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.IS, comparison.getRight());
        break;
      case NOT_DISTINCT_FROM:
        result = new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.DISTINCT_FROM, comparison.getRight());
        break;
      case NOT_IN:
        result = new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.IN, comparison.getRight());
        break;
      // CUSTOM has no known inverse and stays wrapped.
      case CUSTOM:
        result = new BooleanExpression(comparison);
        break;
      // FALSE, LIKE and any unlisted operator have no inverse here and stay wrapped.
      case FALSE:
      case LIKE:
      default:
        result = new BooleanExpression(comparison);
      }
    }
    return result;
  }
}
