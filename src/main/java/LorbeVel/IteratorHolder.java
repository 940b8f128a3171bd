package LorbeVel;

/**
 * The state-store entry of a paged XML query: the row reader that fetches its pages and, when the
 * rows come from an XML data source, that source. Releasing it closes the reader and stops the
 * source's request; a second release does nothing.
 */
class IteratorHolder implements Releasable {

	RowReader reader;
	XmlDataSource dataSource;

	@Override
	public void release() throws Exception {
		try {
			if (reader != null)
				reader.close();
		} finally {
			reader = null;
			if (dataSource != null)
				dataSource.stop();
			dataSource = null;
		}
	}
}
