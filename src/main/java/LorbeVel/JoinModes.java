package LorbeVel;

/**
 * How the columns of a path table function (XMLTABLE) are found on a row element, given as the
 * function's third argument: "NAME" gives mode 1 (the element's attributes), "VALUE" mode 2 (its
 * child elements), none or any other mode 0 (attributes first, then child elements).
 */
final class JoinModes {
	private JoinModes() {
	}

	static int getMode(JoinItem join) throws Exception {
		ColumnList<Expression2> args = join.getFunction().getArguments();
		String mode = args != null && args.size() > 2 ? args.get(2).getValue().asString(null) : null;
		if ("NAME".equalsIgnoreCase(mode))
			return 1;
		if ("VALUE".equalsIgnoreCase(mode))
			return 2;
		return 0;
	}
}
