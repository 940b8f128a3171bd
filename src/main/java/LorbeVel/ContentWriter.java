package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A handler that turns an XML document into rows for a loader (ContentLoader): it is given the
 * document as text (writeText) or piece by piece as a CharSink, gives each row to its listener, and
 * is set up with the repeat elements that make rows, the path to name maps and the flattening
 * options of the data source.
 */
interface ContentWriter extends CharSink {

	/** Told of each row; without a listener the rows are saved on the session. */
	void setListener(ParameterValidator listener);

	/** The Content-Type of the response; a document whose type is not accepted is refused. */
	void setMarkupType(String markupType);

	void setAcceptContentType(String acceptContentType);

	void setReadThrough(boolean readThrough);

	void setPathDelimiter(char pathDelimiter);

	void setValueDelimiter(String valueDelimiter);

	void setPushAttributes(boolean pushAttributes);

	void setQualifyColumns(String qualifyColumns);

	void setDropPrefixCount(int dropPrefixCount);

	void setFlattenRowLimit(int flattenRowLimit);

	void setGetAllRepeatElementTags(boolean getAllRepeatElementTags);

	void setIdentifyAggregates(boolean identifyAggregates);

	/** PathEscaper.startMode (a row for each entry) or PathEscaper.endMode (delimited values). */
	void setCollectionMode(int collectionMode);

	void setPushOuterValueRow(boolean pushOuterValueRow);

	void setSelfClosingTagsAsEmpty(boolean selfClosingTagsAsEmpty);

	/** Paths (XPath) to column names; a path outside the rows names a value of the whole document. */
	void setNameMap(Hashtable nameMap) throws ConnectorException;

	/** Paths (XPath) of the elements given as XML (aggregates), to their column names. */
	void setValueMap(Hashtable valueMap) throws ConnectorException;

	/** The paths of the elements each occurrence of which is a row. */
	void setRepeatElements(ArrayList<String> repeatElements) throws ConnectorException;

	/** A whole document. */
	void writeText(String text) throws ConnectorException;

	/** Ends the document: the last rows are given out and an error met on the way is reported. */
	void complete() throws ConnectorException;

	/** Forgets the document read, so the next one starts afresh; the settings stay. */
	void reset() throws ConnectorException;

	/** Column names to the paths their values came from. */
	Hashtable getColumnPaths();

	/** The paths whose elements were collected as aggregates (their XML). */
	Hashtable getAggregatePaths();

	/** Paths to the column names given to them. */
	Hashtable getXPathMap();
}
