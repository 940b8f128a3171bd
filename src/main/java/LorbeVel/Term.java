package LorbeVel;

public abstract class Term
{
  public static class Literal extends Term
  {
  }

  public static class Wildcard extends Term
  {
  }

  public static class Negation extends Term.Group
  {
  }

  public static class Conjunction extends Term.Group
  {
  }

  public static class Group extends Term
  {
  }

  public static class Range extends Term
  {
    /**
     * Both bounds start at -1, which marks them as not set.
     */
    public int start = -1;

    public int end = -1;

    public TermBound bound = null;
  }
}
