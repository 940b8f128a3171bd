package LorbeVel;

import java.util.Vector;

/**
 * Streams rows as an HTML table. The head, table tag and header row are written once, on the first
 * element only.
 */
public class HtmlResultWriter extends ODataColumnHandler {
    private boolean tableStarted = false;
    private boolean skipRss = false;
    private boolean htmlStarted = false;
    /**
     * The columns chosen from the first row; every later row prints exactly these columns, in the
     * same order.
     */
    private Vector columnNames3 = null;
    private Vector columns = null;
    private StringBuffer buffer = new StringBuffer();

    private String buildHeaderRow(AttributeItem entry)
        throws ODataException {
        StringBuilder sb = new StringBuilder();
        sb.append("<tr>");
        KeyInfo2 cInfo = null;
        String colname;

        if (restrictColumns)
            this.columns = getColumnNames();
        else
            this.columns = entry.matchNames((String) null, false);

        for (int i = 0; i < columns.size(); i++) {
            colname = (String)columns.elementAt(i);
            cInfo = ItemUtils.parseKey(colname, false);
            // Columns without key info are dropped.
            if (cInfo == null)
                continue;
            // Non-RSS-sourced columns are dropped only when the query asked for ex_non_rss.
            if (cInfo.source != null && (!cInfo.source.equals("rss") && skipRss))
                continue;
            // An empty select map, or one containing "*", keeps every column.
            if (selectMap.size() <= 0 || selectMap.containsKey(cInfo.passphrase) || selectMap.containsKey("*")) {
                columnNames3.add(colname);
                appendHeaderCell(sb, cInfo);
            }
        }

        sb.append("</tr>\n");
        return sb.toString();
    }

    private void appendHeaderCell(StringBuilder sb, KeyInfo2 cInfo) {
        String colName = cInfo.passphrase;
        // Aliases apply only when not every column is selected, and an empty alias falls back to
        // the column name.
        if (!selectAll) {
            colName = TextUtils.ifEmpty(getColumnAlias(cInfo.passphrase), colName);
        }
        sb.append("<th>").append(TextUtils.htmlEncode(colName)).append("</th>");
    }

    private String buildDataRow(AttributeItem entry)
        throws ODataException {
        StringBuilder sb = new StringBuilder();
        sb.append("<tr>");
        for (int i = 0; columnNames3 != null && i < columnNames3.size(); i++) {
            String colname = (String)columnNames3.elementAt(i);
            String value = readCell(entry, colname);
            sb.append("<td>").append(TextUtils.htmlEncode(value)).append("</td>");
        }

        sb.append("</tr>\n");
        return sb.toString();
    }

    private String readCell(AttributeItem entry, String colname)
        throws ODataException {
        String colType = getColumnType(colname);
        Vector vals = entry.getValues(colname, true);

        String key = joinValues(vals);
        // Formatting is skipped for empty values or columns with no known type.
        if (!ItemUtils.isEmpty(colType) && !ItemUtils.isEmpty(key)) {
            key = formatValue(key, colType);
        }
        return key;
    }

    private void writeHtmlHead(CallContext2 context) {
        boolean hasStyle = true;

        buffer.append("<html>\n");
        buffer.append(
                "<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf8\" />");

        if (context != null) {
            // html profile for default settings
            String profile = "_profile";
            AttributeItem elem = context.findElement(profile);
            if (elem != null) {
                try {
                    String style = ItemUtils.decodeValue(elem.getValue("htmlcsssheet"));

                    // A configured stylesheet replaces the inline default style. A lookup error
                    // leaves the default style in place.
                    if (style != null) {
                        hasStyle = false; // using style from the defined CSS file
                        buffer.append("<link href=\"" + style +
                                "\" rel=\"stylesheet\" type=\"text/css\"></link>");
                    }

                } catch (Exception x) {
                    // Do nothing; just default to style
                }
            }
        }

        if (hasStyle)
            buffer.append(
                    "<style>table, td, th { font-family:verdana, arial; font-size:.85em; padding: 3; border:1px solid gainsboro; border-collapse: collapse} </style>\n");

        buffer.append("</head>\n");
        buffer.append("<body>\n");
    }

    @Override
    public void visit(CallContext2 context, AttributeItem element)
        throws ODataException {
        if (!htmlStarted) {
            writeHtmlHead(context);
            htmlStarted = true;
        }

        if (!tableStarted) {
            buffer.append("<table>");
            tableStarted = true;
        }

        // columnNames3 is created before buildHeaderRow because that method adds to it.
        if (columnNames3 == null) {
            columnNames3 = new Vector();
            buffer.append(buildHeaderRow(element));
        }

        buffer.append(buildDataRow(element));
        // Each row is flushed straight away and the buffer is replaced only after a successful
        // write. With no output stream the buffer is simply cleared.
        flushBuffer(context);
    }

    protected void flushBuffer(CallContext2 context)
        throws ODataException {
        try {
            byte[] b = TextEncoding.toBytes(buffer.toString());

            if (context.output != null) {
                context.output.write(b);
                context.output.flush();
            }
            buffer = new StringBuffer();
        } catch (Exception x) {
            throw new ODataException("rsb:html_repsonse", ("Unable to write HTML to the response." +
                "The write failed because of the following error." +
                CodedException.messageOf(x)));
        }
    }

    /**
     * Joins the values of a column into a comma separated string.
     *
     * @param vals the values
     * @return the joined value
     */
    private String joinValues(Vector vals) {
        String value = "";
        if (vals != null) {
            // A single value is decoded. With several values, each is escaped with '/' so that
            // commas inside values are kept apart from the separators.
            if (vals.size() == 1)
                value = ItemUtils.decodeValue((String)vals.elementAt(0));
            else {
                for (int i = 0; i < vals.size(); i++) {
                    if (i != 0)
                        value += ',';
                    value += ItemUtils.escape((String)vals.elementAt(i),
                            new char[] {',', }, '/');
                }
            }
        }
        return value;
    }

    @Override
    public void handle(CallContext2 context)
        throws ODataException {
        super.handle(context);
        if (null != context.getAttributes("_httpheaders"))
            context.getAttributes("_httpheaders").addAttribute("Content-Type", "text/html");

        String query = context.query;
        // Sets the flag before any visit, so the first header row already drops non-RSS columns.
        if (ItemUtils.containsOption("ex_non_rss", query)) {
            skipRss = true;
        }
    }
}
