package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds a column schema from a sample of parsed rows: rows are scanned to settle each column's
 * type, then one schema entry is saved per column.
 */
public class XmlRowSchemaReader extends ResourceLoader implements Authenticator, TokenHandler
{
	String delimiter = "|";
	boolean rowScanMode = true;
	int rowScanDepth = 0;
	private TypeTracker typeDetector;
	Hashtable<String, Integer> columnIndexes = new Hashtable<String, Integer>();
	int rowCount = 0;
	boolean rowLimitReached = false;
	String[] columnNames = null;

	@Override
	public String getAuthUrl ()
	{
		return "";
	}

	@Override
	public void configure (ConfigSession session) throws ODataException
	{
		SchemaAccess systemConnection = (SchemaAccess) session.getObject("connection");

		TypeConfig typeDetectionCfg = TypeConfig.create();
		typeDetectionCfg.platformDateTime = StringUtils.toBoolean(systemConnection.getValue("EnablePlatformDateTimeParsing"), true);

		typeDetector = new TypeTracker(typeDetectionCfg);

		// Any scheme other than "rowscan" (case ignored) turns off row scanning, so each column's
		// type is fixed by its first value.
		String rowScanOption = StringUtils.defaultIfEmpty(session.getProperty("TypeDetectionScheme"), "rowscan");
		rowScanMode = StringUtils.equalsIgnoreCase(rowScanOption, "rowscan");
		rowScanDepth = StringUtils.toInt(session.getProperty("RowScanDepth"), 100);

		int pageSize = StringUtils.toInt(session.getProperty("PageSize"), 1000);
		// The page size is capped at the scan depth; with a depth of 100 and a page size of 1000,
		// pages of 100 rows are requested.
		if ((rowScanDepth > 0) && (rowScanDepth < pageSize)) // The page size never exceeds a positive row scan depth
			pageSize = rowScanDepth;

		// Only the first character of the configured delimiter is used, so "::" becomes ":".
		delimiter = StringUtils.defaultIfEmpty(session.getProperty("pathdelimiter"), "|").substring(0, 1);

		responseSink = new JsonBase(session);
		responseSink.setHandler(this);
		responseSink.setStartDepth(pageSize);
		responseSink.setTypedValues(true);
		responseSink.setUseTypedNames(false);
		responseSink.setKeepOrder(false);
		responseSink.setReplacementChar(delimiter.charAt(0));
		responseSink.setStripBrackets(true);
		responseSink.setSkipStringProcessing(true);

		Hashtable<String, String> nodeFilter = new Hashtable<String, String>();
		if (!StringUtils.isEmpty(session.getProperty("resultcodexpath")))
			nodeFilter.put(session.getProperty("resultcodexpath"), "resultcodexpath");
		if (!StringUtils.isEmpty(session.getProperty("resultsuccesscode")))
			nodeFilter.put(session.getProperty("resultsuccesscode"), "resultsuccesscode");
		if (!StringUtils.isEmpty(session.getProperty("errormsgxpath")))
			nodeFilter.put(session.getProperty("errormsgxpath"), "errormsgxpath");

		ArrayList<String> repeatElement = new ArrayList<String>();
		for (int i = 0; i < session.getConfig().count("repeatelement"); i ++)
			repeatElement.add(session.getPropertyOr("repeatelement", i));
		responseSink.setFullPathNames(StringUtils.toBoolean(session.getProperty("indexparentnodes"), true));

		ArrayList<String> subRepeatElement = new ArrayList<String>();
		for (int i = 0; i < session.getConfig().count("subrepeatelement"); i ++)
			subRepeatElement.add(session.getPropertyOr("subrepeatelement", i));
		responseSink.addMatchPaths(subRepeatElement);

		// The node filter maps each configured path to its role name, so grouped values are looked
		// up later by role and not by path.
		responseSink.init(nodeFilter, repeatElement, StringUtils.toBoolean(session.getProperty("getallrepeatelementtags"), true));

		// Loading feeds rows through processRows; an error raised during loading is held and
		// rethrown here so that it is not lost.
		loadData(session);
		if (pendingException != null)
			throw pendingException;

		Hashtable<String, Vector<String>> values = responseSink.getGroupedValues();
		if (values.containsKey("resultcodexpath")) {
			// A result code that differs from the success code, ignoring case, fails with the
			// first error message, or the result code where no error message was matched.
			if (!values.get("resultcodexpath").get(0).toLowerCase().equals(session.getProperty("resultsuccesscode").toLowerCase()))
				throw ExceptionWrapper.wrap(new ErrorBuilder(ErrorCategory.METADATA, (values.containsKey("errormsgxpath") ? values.get("errormsgxpath") : values.get("resultcodexpath")).get(0)));
		} else if (values.containsKey("errormsgxpath")) {
			throw ExceptionWrapper.wrap(new ErrorBuilder(ErrorCategory.METADATA, values.get("errormsgxpath").get(0)));
		}

		// No schema is written when no row was seen, because the column names stay null.
		if (columnNames != null)
			writeColumnRows(session);
	}

	@Override
	public void onCommand (ConfigSession session) throws ODataException
	{

	}

	@Override
	public void onMessages (ArrayList<Parameters> rows) throws ODataException
	{
		if (rowLimitReached)
			return;

		// Once the scan depth is passed, the reader is closed and later batches return at once. A
		// depth of 0 or less scans every row.
		for (Parameters row : rows) {
			rowCount ++;
			if ((rowScanDepth > 0) && (rowCount > rowScanDepth)) { // Check the row counter
				rowLimitReached = true;
				close();
				return;
			}

			// Column names are taken from the first row only; later rows are read by the same
			// indexes.
			if (columnNames == null) {
				columnNames = new String[row.getMap().size()];
				Enumeration enumKey = StringUtils.keys(row.getMap());
				while (enumKey.hasMoreElements()) {
					String key = (String) enumKey.nextElement();
					columnNames[((Integer) row.getMap().get(key)).intValue()] = key;
				}
			}

			for (int i = 0; i < columnNames.length; i ++) {
				// A column holding more than one value is recorded as delimited and forced to
				// string.
				if (row.getCountAt(i) > 1) { // This column represents an array value
					if (!columnIndexes.containsKey(columnNames[i]))
						columnIndexes.put(columnNames[i], i);
					typeDetector.setType(columnNames[i], "string");
				}

				boolean checkMore = true;
				String value = row.getValueAt(i, 0);

				boolean quotedVal = false;
				if (value != null) {
					// Surrounding quotes are stripped only while a column is still being typed, so
					// quoted numbers can be spotted.
					if (!typeDetector.getType(columnNames[i]).equals("string")) {
						int len = value.length();
						if ((len > 0) && (value.charAt(0) == '"') && (value.charAt(len - 1) == '"')) {
							value = value.substring(1, len - 1);
							quotedVal = true;
						}
					}
				}

				String nat = typeDetector.detectType(columnNames[i], value);
				boolean nativeTyped = (nat.equals("integer") || nat.equals("long") || nat.equals("double") || nat.equals("boolean"));
				// A quoted value that looks like a number or boolean, or scanning being turned
				// off, pins the column to string.
				if (!rowScanMode || (quotedVal && nativeTyped)) {
					checkMore = false;
				}

				if (!checkMore)
					typeDetector.setType(columnNames[i], "string"); // Prevent any further checking
			}
		}
	}

	@SuppressWarnings("boxing")
	private void writeColumnRows (ConfigSession session) throws ODataException
	{
		if (StringUtils.toBoolean(session.getProperty("sorttablecolumns"), true)) {
			boolean ordinalSortMode = StringUtils.toBoolean(session.getProperty("sorttablecolumnsordinal"), false);
			// Sorting happens after typing, so it changes only the order of the saved entries, not
			// their types.
			columnNames = StringUtils.sort(columnNames, ordinalSortMode);
		}

		for (int i = 0; i < columnNames.length; i ++) {
			// Settings are cleared for each column so that no property from the previous column
			// carries over.
			session.getSettings().remove("*");

			session.setProperty("ColumnName", toColumnName(columnNames[i]));

			session.setProperty("TableName", session.getProperty("TableName"));
			session.setProperty("IsKey", "false");

			String dt = typeDetector.getType(columnNames[i]);
			String sizeField = "NumericPrecision";

			// Currency is reported as decimal, and decimal gets no size property.
			if (dt.equals("currency"))
				dt = "decimal";
			if (dt.equals("decimal"))
				sizeField = null;

			session.setProperty("DataTypeName", dt);
			if (dt.equals("string"))
				sizeField = "ColumnSize";
			else if (dt.equals("boolean") || dt.equals("date") || dt.equals("datetime"))
				sizeField = null;
			if (sizeField != null)
				session.setProperty(sizeField, "" + typeDetector.getSize(columnNames[i]));

			session.setProperty("Required", "false");
			session.setProperty("IsReadOnly", "true");
			session.setProperty("IsStandardColumn", "false");
			session.setProperty("Description", "This is a generated column, no description is available.");
			session.setProperty("other:xPath", toXPath(columnNames[i]));

			if (columnIndexes.containsKey(columnNames[i]))
				session.setProperty("other:valueFormat", "delimited");

			session.setProperty("@isschema", "true");
			session.save();
		}
	}

	private String toColumnName (String name) throws ODataException
	{
		// One leading delimiter is dropped and the rest become underscores, so "|a|b" gives "a_b"
		// before sanitizing.
		if (name.startsWith(delimiter))
			name = name.substring(delimiter.length());
		return StringUtils.sanitizeName(StringUtils.replace(name, delimiter, "_"));
	}

	private String toXPath (String name)
	{
		// Names without a dot only swap delimiters for slashes. Otherwise dotted segments are
		// quoted and numeric segments become indexes, so "a|b.c|2" gives "a/['b.c']/[2]".
		if (name.indexOf('.') >= 0)
		{
			StringBuilder buffer = new StringBuilder();
			String[] parts = StringUtils.split(name, delimiter);
			for (int i = 0; i < parts.length; i ++) {
				if (parts[i].indexOf('.') >= 0) { // Handle keys with dots directly
					buffer.append("['").append(parts[i]).append("']");

				} else {
					if (StringUtils.isNumeric(parts[i])) {
						buffer.append("[").append(parts[i]).append("]");
					} else
						buffer.append(parts[i]);
				}
				if (i < (parts.length - 1))
					buffer.append("/");
			}
			return buffer.toString();
		} else
			return StringUtils.replace(name, delimiter, "/");
	}
}

// EOF
