package LorbeVel;

/**
 * How strongly a column or value takes part in query slicing or in a search: the level (None when
 * it does not, Ultimate when it decides it) and a rank, -1 when there is none.
 */
class SlicerRank
{
    enum Level
    {
        None,
        Ultimate
    }

    private final Level level;
    private final int rank;

    SlicerRank(Level level, int rank)
    {
        this.level = level;
        this.rank = rank;
    }

    Level getLevel()
    {
        return level;
    }

    int getRank()
    {
        return rank;
    }
}
