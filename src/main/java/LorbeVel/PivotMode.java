package LorbeVel;

/**
 * Selects between pivoting and unpivoting.
 */
public enum PivotMode
{
  PIVOT,
  UNPIVOT
}
