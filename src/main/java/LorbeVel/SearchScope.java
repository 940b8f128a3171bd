package LorbeVel;

/**
 * The scope of a pushed-down IN filter search, with the same levels and rank as a SlicerRank.
 */
class SearchScope extends SlicerRank
{
    SearchScope(Level level, int rank)
    {
        super(level, rank);
    }
}
