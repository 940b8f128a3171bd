package LorbeVel;

class FieldPair
{
  final ColumnRef first;
  final ColumnRef second;

  public FieldPair(ColumnRef first, ColumnRef second)
  {
    this.first = first;
    this.second = second;
  }

  public ColumnRef other(ColumnRef col)
  {
    // Returns the partner of col, or null when col is in neither slot; the first slot wins if both
    // slots match.
    if (TableRefRewriter.sameColumn(col, first))
      return second;
    else if (TableRefRewriter.sameColumn(col, second)) return first;
    return null;
  }
}
