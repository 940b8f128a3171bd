package LorbeVel;

/**
 * The slicing of a predicate whose right side the source fills for each slice it reads: the query
 * is restricted to one slice at a time, so it can also be limited and offset per slice.
 */
public class SliceRestriction extends SlicingStrategy {

	public SliceRestriction(boolean immediate) {
		super(SlicingStrategy.SlicingType.Restriction, immediate);
	}

	@Override
	protected void checkSlicingType(SlicingStrategy.SlicingType type) {
		if (type != SlicingStrategy.SlicingType.Restriction)
			throw new RuntimeException("Slicing type should be Restriction.");
	}
}
