package LorbeVel;

/**
 * A LIMIT over a result held in memory: it stays scrollable, and rows past the limit (0-based
 * row indexes from limit on) cannot be reached.
 */
public class SeekableLimitedResultSet extends LimitedResultSet implements CacheResultSet {

	public SeekableLimitedResultSet(CacheResultSet source, int limit) {
		super(source, limit);
	}

	@Override
	public boolean moveTo(int row) throws Exception {
		if (row < 0 || (limit >= 0 && row >= limit))
			return false;
		if (!source.moveTo(row))
			return false;
		read = row + 1;
		return true;
	}

	@Override
	public boolean previous() throws Exception {
		if (!source.previous())
			return false;
		read--;
		return true;
	}

	@Override
	public int getPosition() throws Exception {
		return ((CacheResultSet) source).getPosition();
	}
}
