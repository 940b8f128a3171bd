package LorbeVel;

/**
 * A path table function of CROSS APPLY (XMLTABLE: PathCounter), as a Handler: for each source row
 * the document in column `index` of the source rows is loaded, and each element at the row path
 * (the function's second argument; toRowPath(path) gives the path to use, e.g. a default for none) is one
 * row. A column's value is read by its name from the row element (columnValue(name)); here, from the child
 * element of that name (case ignored). The subclass reads the document: loadDocument(text, path) loads it and
 * tells whether the path can select several elements, selectElement(path, i) selects the i-th element at the
 * path, textAt(path) gives the text at a path, childCount()/childName(int) count and name the child elements of the
 * selected element, and releaseDocument(true) releases the document.
 */
abstract class PathResultBase implements Handler {
	protected final ResultSet2 results;
	protected final int index;
	protected final JoinItem join;
	private boolean loaded = false;
	private boolean enabled = false;
	private boolean iterate = true;
	private boolean hasDocument = false;
	private String rowPath = null;
	private int position = -1;

	protected PathResultBase(ResultSet2 results, int index, JoinItem join) throws Exception {
		this.results = results;
		this.index = index;
		this.join = join;
	}

	/** The row path to use for the path given with the function. */
	protected abstract String toRowPath(String path);

	/** The document is no longer needed (release: drop it). */
	protected abstract void releaseDocument(boolean release) throws Exception;

	/** Selects the element at position index (0-based) of the path; false when there is none. */
	protected abstract boolean selectElement(String path, int index);

	/** The text at the path, or null when the path selects nothing. */
	protected abstract String textAt(String path) throws Exception;

	/** The number of child elements of the selected element. */
	protected abstract int childCount();

	/** The name of the child element at the index. */
	protected abstract String childName(int index);

	/** Loads the document text; the first flag tells whether the path can select several elements. */
	protected abstract boolean[] loadDocument(String text, String path);

	/** The expression of the element at position index (0-based) of the path; the path itself when not indexed. */
	protected String elementPath(String path, int index, boolean indexed) {
		return indexed ? "(" + path + ")[" + (index + 1) + "]" : path;
	}

	/** The text of the child element of the selected row element named name (case ignored); null when none. */
	protected String columnValue(String name) {
		try {
			for (int i = 0; i < childCount(); i++) {
				if (StringUtils.equalsIgnoreCase(childName(i), name))
					return textAt(elementPath(this.rowPath, this.position, true) + "/*[" + (i + 1) + "]");
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException(StringUtils.getMessage(e), e);
		}
	}

	/** Enabling starts the rows again from the document of the current source row. */
	@Override
	public void setEnabled(boolean enabled) throws Exception {
		this.enabled = enabled;
		if (enabled) {
			if (this.hasDocument)
				releaseDocument(true);
			this.loaded = false;
			this.hasDocument = false;
		}
		this.position = -1;
	}

	@Override
	public boolean isEnabled() throws Exception {
		if (!this.loaded)
			load();
		if (!this.hasDocument || (!this.iterate && this.position >= 0))
			return false;
		this.position++;
		return selectElement(this.rowPath, this.position);
	}

	/** The value of the column of the current row. */
	@Override
	public String transform(String column) throws Exception {
		if (!this.hasDocument || this.position < 0 || !selectElement(this.rowPath, this.position))
			return null;
		return columnValue(column);
	}

	@Override
	public boolean accepts(JoinItem item) {
		return this.join == item;
	}

	private void load() throws Exception {
		// Marked loaded first, so a document that fails to load is not retried until re-enabled.
		this.loaded = true;
		Object value = this.results.getValue(this.index);
		String text = value == null ? null : value.toString();
		this.rowPath = toRowPath(argument(1));
		if (StringUtils.isNullOrEmpty(text))
			return;
		boolean[] flags = loadDocument(text, this.rowPath);
		this.iterate = flags.length == 0 || flags[0];
		this.hasDocument = true;
	}

	/** The text of the function argument at the index; null when there is none. */
	private String argument(int position) throws Exception {
		ColumnList<Expression2> args = this.join.getFunction().getArguments();
		return args != null && args.size() > position ? args.get(position).getValue().asString(null) : null;
	}
}
