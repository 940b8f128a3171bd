package LorbeVel;

/**
 * Maps a JSON page onto items. The text written to the mapper (it is a CharSink) is read when it
 * is flushed: each element of the array at the item path ("/json/files") becomes the row of the
 * context, its members with a text, number or boolean value as single values and its arrays of
 * such values as repeated values, and is handed to the item handler (and kept as a row of the
 * context when items are collected). The text at the next-page-token path is kept for
 * getNextPageToken.
 */
class JsonStreamMapper implements CharSink {
	private static final int ARRAY = 1;
	private static final int NULL = 5;

	private final ConfigSession context;
	private final StringBuilder text = new StringBuilder();
	private String itemPath = "/json";
	private String nextPageTokenPath;
	private boolean collectItems = true;
	private ItemHandler itemHandler;
	private String nextPageToken;

	JsonStreamMapper(ConfigSession context) {
		this.context = context;
	}

	void setItemPath(String path) {
		this.itemPath = path;
	}

	void setNextPageTokenPath(String path) {
		this.nextPageTokenPath = path;
	}

	/** With true each item is also committed as a row of the context. */
	void setCollectItems(boolean collect) {
		this.collectItems = collect;
	}

	void setItemHandler(ItemHandler handler) {
		this.itemHandler = handler;
	}

	/** The next page token of the page read; null when it has none. */
	String getNextPageToken() {
		return this.nextPageToken;
	}

	/** Forgets the text and the token read, for the next page. */
	void reset() {
		this.text.setLength(0);
		this.nextPageToken = null;
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		this.text.append(cbuf, off, len);
	}

	@Override
	public void flush() throws ODataException {
		DocumentReader json = new DocumentReader(null, null);
		json.setInput(this.text.toString());
		this.nextPageToken = null;
		if (this.nextPageTokenPath != null && json.moveTo(this.nextPageTokenPath) && json.getValueType() != NULL) {
			this.nextPageToken = json.getText();
		}
		Parameters row = this.context.getSettings();
		for (int i = 1; json.hasPath(this.itemPath + "/[" + i + "]"); i++) {
			String item = this.itemPath + "/[" + i + "]";
			for (String name : row.getNames()) {
				row.remove(name);
			}
			for (int j = 1; json.moveTo(item + "/[" + j + "]"); j++) {
				String name = json.getName();
				if (json.getValueType() == ARRAY) {
					for (int k = 1; json.moveTo(item + "/[" + j + "]/[" + k + "]"); k++) {
						row.put(name, json.getText());
					}
				}
				else if (json.getValueType() != NULL) {
					row.set(name, json.getText());
				}
			}
			if (this.itemHandler != null) {
				this.itemHandler.handleItem(this.context);
			}
			if (this.collectItems) {
				this.context.commitRow();
			}
		}
	}
}
