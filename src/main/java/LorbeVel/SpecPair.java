package LorbeVel;

/**
 * A pair of column lists with their names.
 */
public class SpecPair implements CopyableObject {
	private final ColumnList<Expression2> secondList;
	private final ColumnList<Expression2> firstList;
	private final String secondName;
	private final String firstName;

	public SpecPair(String sName, ColumnList<Expression2> cspec) {
		// The single list goes into the first list, and the second list and first name stay null.
		this(sName, null, cspec, null);
	}

	public SpecPair(String sName, String tName, ColumnList<Expression2> leftSpec,	ColumnList<Expression2> rightSpec) {
		secondName = sName;
		// The first constructor argument is stored as secondName, the second as firstName, and
		// leftSpec as the first list.
		firstName = tName;
		firstList = leftSpec;
		secondList = rightSpec;
	}

	public ColumnList<Expression2> getSecondList() {
		return secondList;
	}

	public ColumnList<Expression2> getFirstList() {
		return firstList;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getSecondName() {
		return secondName;
	}

	/*
	 * Makes a clone of this <code>SpecPair</code>.
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		// Arguments are passed in constructor order, so the names and lists keep their slots. Each
		// list is cloned, and a null list stays null.
		return new SpecPair(secondName, firstName,
				firstList == null ? null : (ColumnList) firstList.clone(),
				secondList == null ? null : (ColumnList) secondList.clone());
	}
}
