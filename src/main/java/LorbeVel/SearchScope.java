package LorbeVel;

/**
 * The scope of a pushed-down IN filter search, with the same levels and rank as a SlicerRank.
 */
class SearchScope extends SlicerRank implements InSpec
{
    SearchScope(Level level, int rank)
    {
        super(level, rank);
    }

    /** A search at the Ultimate level pushes the distinct values of an IN filter. */
    @Override
    public boolean isUnique()
    {
        return getLevel() == Level.Ultimate;
    }

    /** A search at the Ultimate level pushes the values as IN conditions. */
    @Override
    public boolean isBatched()
    {
        return getLevel() == Level.Ultimate;
    }

    /** The rank is the number of values per IN condition; -1 puts them all in one. */
    @Override
    public int getBatchSize()
    {
        return getRank();
    }
}
