package LorbeVel;

import java.util.Vector;

public class PagedFeedParser extends RsbXmlBase implements XmlParseListener {

    // collects next-page links found inside the root element
    // format: "rabbithole={link-1}[|{link-2}|...]"
    private StringBuilder pageBuffer = new StringBuilder();

    public String nextPageLink = null;
    // number of rows collected when parsing finished
    public int pageCount = 0;

    // tracks whether the current element carries null="true"
    private boolean nilFlag = false;

    // when false, the record flag passed to the base startElement is cleared
    private boolean recordsEnabled = true;

    // when true, an empty element is read as null rather than ""
    private boolean selfClosingAsNull = false;

    public PagedFeedParser(ConfigSession auth) throws ConnectorException {
        super(auth);
    }

    @Override
    public void finishParse() throws ConnectorException {
        // patch links back in
        if (this.pageBuffer.length() > 0 || this.nextPageLink != null) {
            // Links are attached only when a row exists, so with no rows any collected links are
            // dropped.
            if (this.rows.size() > 0) { // there are actual records...
                // Root links "rabbithole=a|b" plus next link c give "rabbithole=a|b|c". A next
                // link alone is stored without the "rabbithole=" prefix.
                if (this.pageBuffer.length() > 0 && this.nextPageLink != null) {
                    this.pageBuffer.append("|" + this.nextPageLink);
                } else if (this.nextPageLink != null) {
                    this.pageBuffer.append(this.nextPageLink);
                }

                // pad rows with null values to match header index size
                int n = ((Vector) this.rows.lastElement()).size();
                // The last row is padded to the header count so the appended value lands at the
                // index registered next. For example, 3 headers and 2 values pad to 3, then
                // meta:nextpage takes index 3.
                while (n < this.fieldIndexes.size()) {
                    ((Vector) this.rows.lastElement()).add(null);
                    n++;
                }

                // Only the last row receives this column.
                this.fieldIndexes.put("meta:nextpage", this.fieldIndexes.size());
                // add in last entry
                ((Vector) this.rows.lastElement()).add(this.pageBuffer.toString());
            }
        }

        // report total current records
        this.pageCount = this.rows.size();

        // then finish base context object processing
        super.finishParse();
    }

    // handles <link rel="next" href="..."/> elements and null="true" attributes
    @Override
    public void startElement(String uri, String tag_name, String qname,
                                boolean record) {
        // tag_name must not be null here.
        if (tag_name.equals("link")) {
            String rel = getAttribute("rel");
            String href = getAttribute("href");
            if (!StringUtils.isNullOrEmpty(rel) && rel.equals("next")) {
                if (!StringUtils.isNullOrEmpty(href)) {
                    // Inside the root, links accumulate. Outside it, each later link replaces the
                    // previous one.
                    if (this.inRoot) { // store page link data for later
                        this.pageBuffer.append(this.pageBuffer.length() > 0 ? "|" : "rabbithole=").append(href);

                    } else { // store next result page link
                        this.nextPageLink = href;
                    }
                }
            }

        }
        // check for internal null attribute
        // (use in place of empty string)
        String nil_attr = getAttribute("null");
        // Checked on every start tag, so the flag never carries over to the next element. Only the
        // exact value "true" sets it.
        if (!StringUtils.isNullOrEmpty(nil_attr) && nil_attr.equals("true")) {
            this.nilFlag = true;
        } else {
            this.nilFlag = false;
        }

        // With records disabled, the record flag is cleared whatever the caller passed.
        super.startElement(uri, tag_name, qname, (this.recordsEnabled && record));
    }

    // Override addValue() method to populate null tags
    @Override
    protected void addValue(String name, String value) throws ConnectorException {
        // Only empty strings become null; non-empty text is kept even when the flag is set.
        if ((this.nilFlag || this.selfClosingAsNull) && "".equals(value)) value = null;
        super.addValue(name, value);
    }


    public void setSelfClosingAsNull(boolean value) {
        this.selfClosingAsNull = value;
    }

    // the entity name is added to every row as the "entityname" value
    public void setEntityName(String entityName) {
        // An empty name removes the earlier entry so that a stale name is not added to later rows.
        if (StringUtils.isEmpty(entityName)) {
            this.collectedValues.remove("entityname");
            return;
        }
        Vector<String> value = new Vector<String>();
        value.add(entityName);
        this.collectedValues.put("entityname", value);
    }

    // set whether records will be emitted
    public void emitRecords(boolean enabled) {
        this.recordsEnabled = enabled;
    }
}
