package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Streams JSON through a JsonPathReader and turns matched paths into records, committing each one
 * as a row on the context or handing it to the listener.
 */
public class JsonStreamReader extends JsonPathHelper implements CharSink, OutputSink
{
    public static int startMode = PathEscaper.startMode;
    public static int endMode = PathEscaper.endMode;
    public static int nameMode = PathEscaper.nameMode;
    public static int valueMode = PathEscaper.valueMode;
    public static int stringMode = PathEscaper.stringMode;

    protected Hashtable pathValues = null;
    protected boolean includeValues = true;

    protected ArrayList<String> rootPaths = new ArrayList();
    protected ArrayList<String> repeatPaths = new ArrayList();
    protected ArrayList<String> unusedPaths = new ArrayList();
    protected ArrayList<String> wildcardPaths = new ArrayList();
    private final ArrayList<String> pendingPaths = new ArrayList();

    protected Hashtable pathNameElements = null;
    private boolean wildcardRepeat = false;
    protected int containerMode = endMode;

    /** InputFormat values of the parser: plain JSON, or one JSON document per line. */
    protected static final int jsonInputFormat = 0;
    protected static final int jsonLinesInputFormat = 2;
    protected int inputFormat = 0;
    protected boolean rawText = false;

    private ParseListener callback = null;

    protected String pageFormat = "{0}";
    protected boolean pagingEnabled = true;

    protected boolean trimText = false;

    protected boolean wrapOuterValues = false;

    protected boolean autoEmit = true;

    /** Whether records are given as a key map and a value vector (else as named values). */
    protected boolean indexedOutput = true;

    protected PathEscaper pathBuilder = new PathEscaper();

    protected String currentValue = null;
    protected TextBuffer xpathEngine;
    protected PathTracker pathState;
    protected StringBuilder pathBuffer;

    protected boolean hasPathValues = false;
    protected boolean hasRepeatPaths = false;

    protected boolean collectPaths = false;
    protected Hashtable repeatCache = new Hashtable();

    private boolean hasNameElements = false;

    protected String currentPath = "";
    protected boolean inArrayValue = false;

    protected String lastPage = null;
    protected boolean pageEmitted = false;
    protected boolean ended = false;

    protected ConfigSession context;
    protected JsonPathReader parser;
    /** Whether text was written with parseChars since the parser last read its input. */
    private boolean charsWritten;
    protected ParameterValidator listener;

    private TextEscaper valueDecoder = new TextEscaper();
    protected boolean inObject = false;
    protected boolean inArray = false;

    public JsonStreamReader(ConfigSession context) throws ODataException
    {
        if (context == null)
            throw ExceptionWrapper.toException(new ErrorBuilder(ErrorCode.DATA_SOURCE, "The context must be specified for JsonStream to create items."));

        this.context = context;
        // The hashing algorithm comes from the context property and falls back to 2 when it is
        // absent or not numeric.
        int algorithm = StringUtils.toInt(this.context.getProperty("XPathHashingAlgorithm"), 2);
        this.xpathEngine = new TextBuffer(algorithm, 1);
        this.pathState = new PathTracker(this.xpathEngine);
        // pathBuffer is the tracker's own buffer, so callbacks see the live current path rather
        // than a snapshot.
        this.pathBuffer = this.pathState.getBuffer();
    }

    public void parseSingle(String markup, String xpath) throws ODataException
    {
        ArrayList xpaths = new ArrayList();
        if (xpath.length() > 0)
            xpaths.add(xpath);

        parseWithPaths(markup, xpaths);
    }

    public void parseWithPaths(String markup, ArrayList<String> xpaths) throws ODataException
    {
        initPaths(xpaths);
        parseMarkup(markup);
        finishParse();
    }

    public void parseFromRoot(String xpath) throws ODataException
    {
        ArrayList xpaths = new ArrayList();
        if (xpath.length() > 0)
            xpaths.add(xpath);

        initPaths(xpaths);
    }

    public void initPaths(ArrayList<String> xpaths) throws ODataException
    {
        // A fresh parser is created on every call; setters that feed configureParser, such as
        // setFormat, must run before this to take effect.
        this.parser = new JsonPathReader(this);
        configureParser();

        this.rootPaths.clear();
        this.repeatPaths.clear();
        this.repeatCache.clear();
        // With no paths given, the whole document under /json is treated as one record path.
        if (xpaths.size() == 0)
        {
            this.rootPaths.add("/json");
        }
        else
        {
            Iterator it = xpaths.iterator();
            while (it.hasNext())
            {
                String path = (String)it.next();
                path = normalizePath(path, this.trimText);
                // A path whose repeat token sits after the first character becomes a repeat path;
                // a token at index 0 or no token leaves it a root path.
                if (path.indexOf(WILDCARD) > 0)
                    this.repeatPaths.add(path);
                else
                    this.rootPaths.add(path);
            }
        }
        this.pathBuilder.reset();
        this.pendingPaths.clear();

        // Recomputed here because pathValues may have been set before or after the paths.
        this.hasPathValues = (this.pathValues != null && this.pathValues.size() > 0);
        this.hasRepeatPaths = (this.repeatPaths != null && this.repeatPaths.size() > 0);
    }

    private void configureParser()
    {
        this.parser.setStrict(false);
        this.parser.config("CacheContent=False");
        this.parser.config("TrackNameStackIndexes=True");
        // Element-end events are expected to arrive before the parser's stack is updated;
        // onEndElement reads depths and names relying on this.
        this.parser.config("FireEndElementBeforeStackUpdate=True");
        this.parser.config("Charset=" + this.encoding);
        this.parser.config("InputFormat=" + this.inputFormat);
        // Bracket events are needed so that "{" and "[" reach onStartElement and onEndElement
        // as names.
        this.parser.config("FireEventsOnBrackets=True");
    }

    public void resetParser()
    {
        this.parser.reset();
        configureParser();
    }

    public void parseMarkup(String markup) throws ODataException
    {
        throwIfError();
        validateMarkup();
        this.parser.setInput(markup);

        // Rejects markup that does not name the expected root, defaulting to "json" when no root
        // is configured.
        if ((this.markup != null) && (!this.markup.contains(StringUtils.coalesce(this.markupRoot, "json"))))
        {
            throw ErrorFactory.create(ErrorCode.DATA_SOURCE, 327685, "Invalid JSON markup. Expected json, but instead found [{0}].", this.markup);
        }

        try
        {
            this.parser.parse();
        }
        catch (Exception e)
        {
            // Parser failures mentioning invalid JSON are reported as a data-source error with
            // code 327685; anything else is wrapped unchanged.
            if (StringUtils.messageOf(e).contains("Invalid JSON"))
                throw ErrorFactory.create(ErrorCode.DATA_SOURCE, 327685, "{0} Expected json, but could not parse the response.", StringUtils.messageOf(e));
            else
                throw ExceptionWrapper.wrap(e);
        }
    }

    public void parseChars(char[] chars, int offset, int length) throws ODataException
    {
        // A failure recorded inside an event handler surfaces here on the next chunk, since the
        // handlers store it instead of throwing.
        throwIfError();
        validateMarkup();
        try
        {
            this.parser.write(chars, offset, length);
            this.charsWritten = true;
        }
        catch (Exception e)
        {
            if (StringUtils.messageOf(e).contains("Invalid JSON"))
                throw ErrorFactory.create(ErrorCode.DATA_SOURCE, 327685, "{0} Expected json, but could not parse the response.", StringUtils.messageOf(e));
            else
                throw ExceptionWrapper.wrap(e);
        }
    }

    public void finishParse() throws ODataException
    {
        // The parser reads the text written in chunks when it is told the text is complete, and
        // then forgets it so the next text is read on its own.
        if (this.charsWritten)
        {
            this.charsWritten = false;
            this.parser.parse();
            resetParser();
        }
        // Clearing the builder and saved paths lets the same instance parse again; errors are
        // raised only after the reset.
        this.pathBuilder.reset();
        this.pendingPaths.clear();
        throwIfError();
    }

    public Hashtable<String, String> getFlattened() throws ODataException
    {
        throw ExceptionWrapper.toException(new ErrorBuilder(ErrorCode.DATA_SOURCE, "Use JsonStreamFlatten for flattening functionality."));
    }

    public void setListener(ParameterValidator listener)
    {
        this.listener = listener;
    }

    public void setPathValues(Hashtable values) throws ODataException
    {
        this.pathValues = copyHashtable(values, this.strictMode, this.trimText);
        // The flag is derived from the argument, not the copy, so an empty map leaves value
        // mapping off.
        this.hasPathValues = (values != null && values.size() > 0);
    }

    public void setIncludeValues(boolean includeValues)
    {
        this.includeValues = includeValues;
    }

    public void setWhitespaceMode(boolean whitespace)
    {
        this.pathBuilder.setWhitespaceMode(whitespace);
    }

    public void setBuilderRoot(String root)
    {
        this.pathBuilder.setRoot(root);
    }

    public void setDepth(int depth)
    {
        this.pathBuilder.setDepth(depth);
    }

    public void setLimit(int limit)
    {
        this.pathBuilder.setLimit(limit);
    }

    public void setOffset(int offset)
    {
        this.pathBuilder.setOffset(offset);
    }

    /** With "all" a value is named by its whole path rather than its path below the record. */
    public void setQualifyColumns(String qualifyColumns)
    {
        this.pathBuilder.setQualifyColumns(qualifyColumns);
    }

    /** The number of leading path steps left out of column names. */
    public void setDropPrefixCount(int dropPrefixCount)
    {
        this.pathBuilder.setDropPrefixCount(dropPrefixCount);
    }

    public void setSeparator(char separator)
    {
        this.pathBuilder.setSeparator(separator);
    }

    public void setDelimiter(String delimiter)
    {
        this.pathBuilder.setDelimiter(delimiter);
    }

    public void setNameElements(Hashtable nameElements) throws ODataException
    {
        this.pathNameElements = copyHashtable(nameElements, this.strictMode, this.trimText);
        this.hasNameElements = (nameElements != null && nameElements.size() > 0);
    }

    public void setRepeatMode(boolean wildcard)
    {
        this.wildcardRepeat = wildcard;
    }

    /** All repeat element tags: each row also gets the concrete path it was read at. */
    public void setRepeatAll(boolean repeatAll)
    {
        setRepeatMode(repeatAll);
    }

    /** The collection mode of the row settings, startMode or endMode (values joined by the delimiter). */
    public void setContainerMode(int containerMode)
    {
        this.containerMode = containerMode;
    }

    public void setFormat(String format)
    {
        // Any of the four line-delimited names selects the JSON-lines input format; every other
        // value, including unknown ones, selects plain JSON.
        if ((format.equalsIgnoreCase("ldjson")) || (format.equalsIgnoreCase("ndjson")) || (format.equalsIgnoreCase("jsonl")) || (format.equalsIgnoreCase("jsonlines")))
            this.inputFormat = jsonLinesInputFormat;
        else
            this.inputFormat = jsonInputFormat;
    }

    public void setTrimText(boolean trimText)
    {
        this.trimText = trimText;
        // The tracker must share the same trim setting so stored paths and tracked paths normalise
        // alike.
        this.pathState.setTrimText(trimText);
    }

    public void setWildcardPath(String wildcardPath)
    {
        // Replaces rather than appends, so only the latest wildcard paths are used for page
        // detection.
        this.wildcardPaths = new ArrayList();
        this.wildcardPaths.add(normalizePath(wildcardPath, this.trimText));
    }

    public void setWildcardPaths(ArrayList<String> wildcardPaths)
    {
        this.wildcardPaths = new ArrayList();
        Iterator it = wildcardPaths.iterator();
        while (it.hasNext())
            this.wildcardPaths.add(normalizePath((String)it.next(), this.trimText));
    }

    public void setPagingEnabled(boolean enabled)
    {
        this.pagingEnabled = enabled;
    }

    public String getLastPage()
    {
        return this.lastPage;
    }

    public void setWrapOuterValues(boolean wrapOuterValues)
    {
        this.wrapOuterValues = wrapOuterValues;
    }

    public void setAutoEmit(boolean autoEmit)
    {
        this.autoEmit = autoEmit;
    }

    public void setListener(ParseListener callback)
    {
        this.callback = callback;
    }

    @Override
    public void onCharacters(String s)
    {
        // Once an error is stored, later events are ignored until throwIfError reports it.
        if (this.error != null)
            return;
        try
        {
            // Type 5 clears the value to null and type 2 values are unescaped unless raw text is
            // requested; the numeric codes come from the parser.
            if (this.parser.getCurrentType() == 5)
                this.currentValue = null;
            else if (this.parser.getCurrentType() == 2)
            {
                if (this.rawText)
                    this.currentValue = s;
                else
                    this.currentValue = this.valueDecoder.unescape(s, true);
            }
            else
                this.currentValue = s;
            // A scalar was seen, so the enclosing array is no longer empty.
            this.inArrayValue = false;
        }
        catch (Exception e)
        {
            // Exceptions cannot leave the event callback; they are kept and rethrown by the next
            // parse call or finishParse.
            this.error = e;
        }
    }

    @Override
    public void onIgnorableWhitespace(String s)
    {
    }

    @Override
    public void onComment(String s)
    {
    }

    @Override
    public void onStartElement(String s)
    {
        if (this.error != null)
            return;
        this.inArrayValue = false;
        String currentName = resolveToken(s);
        try
        {
            // In path-collection mode the current path is recorded with a trailing wildcard before
            // any push.
            if (this.collectPaths)
                this.currentPath = (this.pathState.toString() + "/*");

            this.inObject = false;
            this.inArray = false;
            if (currentName.equals("{"))
                this.inObject = true;
            else if (currentName.equals("["))
            {
                // inArrayValue stays true until a value or child container arrives, which lets an
                // empty array still emit a value at its end.
                this.inArray = true;
                this.inArrayValue = true;
            }
            else
                this.pathState.push(currentName);

            // Record paths are matched only on brackets, so a record begins when its object or
            // array opens.
            if ((this.inObject) || (this.inArray))
                tryRecordPath(currentName);
            if (this.callback != null)
                this.callback.startPath(this.pathBuffer);
            // A new container discards any scalar seen before it.
            this.currentValue = null;
        }
        catch (Exception e)
        {
            this.error = e;
        }
    }

    @Override
    public void onEndElement(String s)
    {
        if (this.error != null)
            return;
        if (this.callback != null)
        {
            // The callback is told about the end before the path is popped, so it still sees the
            // closing element's path.
            this.callback.endPath(this.pathBuffer, this.currentValue);
        }

        String currentName = resolveToken(s);
        boolean activeElement = false;
        // Depth 0 means the outermost container is closing.
        int depth = this.parser.getDepth() - 1;

        // Named (non-bracket) element below the document root
        if ((!currentName.equals("}")) && (!currentName.equals("]")) && (depth != 0))
        {
            // An empty name marks an element that is active on the parser's stack rather than a
            // named key.
            if (StringUtils.isNullOrEmpty(currentName))
            {
                activeElement = true;
            }

            try {
                // Containers of type 0 or 1 carry no value of their own; only the path is unwound.
                if ((!activeElement) && ((this.parser.getCurrentType() == 1) || (this.parser.getCurrentType() == 0)))
                {
                    this.pathState.pop();
                    return;
                }

                // A null value means the named element held a container, which may itself close a
                // record.
                if ((this.currentValue == null) && (!activeElement))
                {
                    String stepName = pathSegment(this.parser.getDepth() - 1, null);
                    if (tryRecordPath(stepName))
                    {
                        if (this.autoEmit)
                            onRecordEnd();
                        popPath();
                        // Without auto-emit, a finished record is advanced here so it does not
                        // linger as the current one.
                        if ((!this.autoEmit) && (!this.pathBuilder.isInRecord()))
                            this.pathBuilder.nextRecord();
                        this.pathState.pop();
                        return;
                    }

                }

                // An active element ends a record only when it is not inside an open array or is
                // at array index 0.
                if ((activeElement) && (((!isArrayOpen(this.parser, depth)) || (this.parser.readInt(depth) == 0))) && 
                        (tryRecordPath(currentName)))
                {
                    onRecordEnd();
                }

                emitValue(currentName);
            }
            catch (Exception e) {
                this.error = e;
            }

            // The saved path is restored only when the tracked path is back to the record's own
            // length and no array is still open.
            if ((activeElement) && (this.pathState.length() == this.pathBuilder.getPath().length()) && (!isArrayOpen(this.parser, depth)))
            {
                try {
                    popPath();
                } catch (Exception e) {
                    this.error = e;
                }
            }
            this.currentValue = null;
            // When the active element is an array entry, the array keeps its place on the tracked
            // path.
            if ((!activeElement) || (!this.parser.readString(depth).equals("[")))
                this.pathState.pop();
            return;
        }

        
        // An array that received no scalar is emitted as an empty value so it still appears in the
        // record.
        if ((this.inArrayValue) && ((!this.pathState.matches(this.pathBuilder.getPath())) || (isArrayOpen(this.parser, depth))))
        {
            try
            {
                emitValue("");
            }
            catch (Exception e) {
                this.error = e;
            }
        }
        
        // A record ends when its own path closes, on an object end, or on an array end not nested
        // directly in another array.
        if ((this.pathBuilder.isInRecord()) && (this.pathState.matches(this.pathBuilder.getPath())) && ((currentName.equals("}")) || (!isDoubleArrayOpen(this.parser, depth))))
        {
            try
            {
                popPath();
                // After an empty array closes a record with more queued, the next record is
                // advanced here.
                if ((this.inArrayValue) && (!this.pathBuilder.isInRecord()) && (this.pathBuilder.hasPendingRecords()) && (!isArrayOpen(this.parser, depth)))
                    this.pathBuilder.nextRecord();
            }
            catch (Exception e)
            {
                this.error = e;
            }
        }

        this.inArrayValue = false;
        
        // At the outermost end the document is marked finished, the last record is closed and all
        // queued rows are committed.
        if (depth == 0)
        {
            try
            {
                this.ended = true;
                if (this.pathBuilder.isInRecord())
                    popPath();
                flushPending();
                this.pathState.pop();
            }
            catch (Exception e)
            {
                this.error = e;
            }
        }
    }

    @Override
    public void onError(int length, String s)
    {
    }

    @Override
    public void onStartDocument()
    {
    }

    @Override
    public void onEndDocument()
    {
    }

    private boolean tryRecordPath(String elementName) throws Exception
    {
        // Read before any push, so matching uses the path of the container that just opened.
        String baseXPath = this.pathState.toString();

        String repeatPath = this.hasRepeatPaths ? findRepeatPath(baseXPath) : null;

        if ((this.hasRepeatPaths) && (!StringUtils.isNullOrEmpty(repeatPath)))
        {
            // Skips re-entry when the builder is already in a record for this repeat path, for
            // example at a later array element.
            if (!PathTracker.samePath(this.pathBuilder.getPath(), repeatPath))
            {
                // Queued rows are committed before a new top-level record starts, keeping row
                // order equal to document order.
                if (!this.pathBuilder.isInRecord())
                    flushPending();
                if ((this.wildcardRepeat) && (!PathTracker.samePath(this.pathBuilder.getPath(), repeatPath)))
                {
                    this.pathBuilder.beginRecord(repeatPath);
                    StringBuilder trackXPath = new StringBuilder();

                    // Rebuilds the concrete path from the parser stack, leaving out bracket
                    // entries, and stores it with the pattern under reserved names.
                    for (int index = 0; index < this.parser.getDepth(); index++)
                    {
                        String name = pathSegment(index, this.parser.readString(index));
                        if ((!name.equals("[")) && (!name.equals("{")))
                            trackXPath.append("/").append(name);
                    }
                    this.pathBuilder.addNamedValue(repeatPath + "[_repeatpath]", "_repeatpath", trackXPath.toString());
                    this.pathBuilder.addNamedValue(repeatPath + "[_wildcardrepeatpath]", "_wildcardrepeatpath", repeatPath);
                }
                else
                {
                    this.pathBuilder.beginRecord(repeatPath);
                }
                // Saves the concrete path and tracks the repeat pattern instead, so values are
                // stored under the pattern; popPath restores it.
                pushPath(baseXPath, repeatPath);
                if ((this.hasNameElements) && (this.pathNameElements.containsKey(repeatPath)))
                {
                    // Walk up past bracket entries to the nearest named parent
                    int index = this.parser.getDepth() - 2;
                    // Starts one level above the current container and walks up past brackets to
                    // the nearest named parent.
                    elementName = this.parser.readString(index);
                    while ((elementName.equals("[")) || (elementName.equals("{")))
                        elementName = pathSegment(--index, null);
                    this.pathBuilder.addNamedValue(repeatPath + "[nameElement]", (String)this.pathNameElements.get(repeatPath), elementName);
                    return true;
                }
                return true;
            }
        }
        else if (this.rootPaths.contains(baseXPath))
        {
            if (!this.pathBuilder.isInRecord())
                flushPending();
            
            if ((this.wildcardRepeat) && (!PathTracker.samePath(this.pathBuilder.getPath(), baseXPath)))
            {
                this.pathBuilder.beginRecord(baseXPath);
                this.pathBuilder.addNamedValue(baseXPath + "[_repeatpath]", "_repeatpath", baseXPath);
            }
            else
            {
                this.pathBuilder.beginRecord(baseXPath);
            }
            
            if ((this.hasNameElements) && (this.pathNameElements.containsKey(baseXPath)))
            {
                // For a root path, the name element stores the opening token passed in, which is
                // "{" or "[".
                this.pathBuilder.addNamedValue(baseXPath, (String)this.pathNameElements.get(baseXPath), elementName);
            }
            return true;
        }
        return false;
    }

    protected void emitValue(String elementEndName) throws ConnectorException {
        recordValue(elementEndName, false);
    }

    protected void recordValue(String xpathAbsolute, boolean validateValue)
            throws ConnectorException {
        String baseXPath = this.pathState.toString();

        // The first matching wildcard value becomes the next-page token; once a page has been
        // emitted it no longer changes.
        if ((!this.pageEmitted) && (this.wildcardPaths.size() > 0) && (PathTracker.containsPath(this.wildcardPaths, baseXPath)))
        {
            this.lastPage = this.currentValue;
        }

        // Explicitly mapped paths take priority over name elements and the general include-values
        // case.
        if ((this.hasPathValues) && (this.pathValues.containsKey(baseXPath)))
        {
            this.pathBuilder.addNamedValue(baseXPath, (String)this.pathValues.get(baseXPath), this.currentValue);
        }
        else if ((this.hasNameElements) && (PathTracker.acceptsChildWildcard(this.pathBuilder.getPath(), this.trimText)) && (this.pathNameElements.containsKey(this.pathBuilder.getPath() + "/" + WILDCARD)))
        {
            // A wildcard child of the current record whose names are mapped is stored as a
            // name/value pair, wrapped in its own nested record when it is a repeat path.
            String repeatPath = this.pathBuilder.getPath() + "/" + WILDCARD;
            boolean isChild = false;
            if ((this.hasRepeatPaths) && (this.repeatPaths.contains(repeatPath)))
            {
                this.pathBuilder.beginRecord(repeatPath);
                isChild = true;
            }
            
            this.pathBuilder.addNamedValue(repeatPath + "[nameElement]", (String)this.pathNameElements.get(repeatPath), xpathAbsolute);
            if ((this.hasPathValues) && (this.pathValues.containsKey(repeatPath)))
                this.pathBuilder.addNamedValue(repeatPath, (String)this.pathValues.get(repeatPath), this.currentValue);
            if (isChild)
                this.pathBuilder.endRecord();
        }
        
        else if ((this.includeValues) && (!validateValue) && (this.pathBuilder.isInRecord()))
        {
            this.pathBuilder.addValue(baseXPath, this.currentValue);
        }
    }

    protected void flushPending() throws ConnectorException {
        boolean anyValueOutput = false;
        // Drains every queued record; the page token is published once, before the first row.
        while (this.pathBuilder.hasPendingRecords())
        {
            beginPage();
            Parameters data = this.context.getSettings();
            putRecord(data, this.pathBuilder.nextRecord(), this.pathBuilder.getFields());
            anyValueOutput = true;
            if (this.listener == null)
                this.context.commitRow();
            else
                this.listener.onCommand(this.context);
        }
        // Emit a single row for a document that produced no records
        if ((!anyValueOutput) && (this.ended) && (this.wrapOuterValues))
        {
            Parameters data = this.context.getSettings();
            this.pathBuilder.addNamedValue("/json/@isoutervalue", "@isoutervalue", "true");
            this.pathBuilder.closeRecord();

            HashMap fields = this.pathBuilder.getFields();
            putRecord(data, this.pathBuilder.nextRecord(), fields);
            if (this.listener == null)
                this.context.commitRow();
            else
                this.listener.onCommand(this.context);
        }
    }

    /** Puts a record in the row: indexed (key map and value vector), or as named values. */
    private void putRecord(Parameters data, Vector values, HashMap fields) throws ConnectorException
    {
        if (this.indexedOutput)
        {
            data.setReadOnly(true);
            data.setVector(values);
            data.setMap(fields);
            return;
        }
        data.remove("*");
        Iterator it = fields.keySet().iterator();
        while (it.hasNext())
        {
            String name = (String)it.next();
            int index = ((Integer)fields.get(name)).intValue();
            Object value = index < values.size() ? values.get(index) : null;
            if (value instanceof Vector)
                data.setValues(name, (Vector)value);
            else
                data.setValue(name, (String)value);
        }
    }

    public void setIndexedOutput(boolean indexedOutput)
    {
        this.indexedOutput = indexedOutput;
    }

    protected String resolveToken(String s)
    {
        // Empty event names fall back to the name stored on the parser stack at the current depth.
        if (!StringUtils.isNullOrEmpty(s))
            return s;
        int depth = this.parser.getDepth() - 1;
        return valueOrEmpty(this.parser, depth, s);
    }

    protected String pathSegment(int depth, String name)
    {
        return valueOrEmpty(this.parser, depth, name);
    }

    protected void beginPage() throws ConnectorException {
        // At most one next page is published per reader, and only when a token was found.
        if ((this.pageEmitted) || (StringUtils.isNullOrEmpty(this.lastPage)))
            return;
        this.pageEmitted = true;
        if (this.pagingEnabled)
        {
            PageProvider pageProvider = (PageProvider)this.context.getObject("PAGEPROVIDER");
            // The page format wraps the raw token; with the default "{0}" it is passed unchanged.
            pageProvider.setNextPage(StringUtils.format(this.pageFormat, this.lastPage));
        }
    }

    private String findRepeatPath(String baseXPath) throws Exception
    {
        // Cached by concrete path, so repeated array elements skip the scan; misses are not
        // cached.
        if (this.repeatCache.containsKey(baseXPath))
            return (String)this.repeatCache.get(baseXPath);
        for (int index = 0; index < this.repeatPaths.size(); index++)
        {
            // The first matching repeat path wins; a path ending in the repeat token must also
            // match the wildcard exactly.
            if ((StringUtils.matchesPath(this.repeatPaths.get(index), baseXPath, true)) && ((!this.repeatPaths.get(index).endsWith(WILDCARD)) || (PathTracker.matchesWildcard(baseXPath, this.repeatPaths.get(index), this.trimText))))
            {
                this.repeatCache.put(baseXPath, this.repeatPaths.get(index));
                return this.repeatPaths.get(index);
            }
        }
        return null;
    }

    // Remember the full path and switch the tracker to the repeat path
    private void pushPath(String fullPath, String repeatPath)
    {
        this.pendingPaths.add(fullPath);
        this.pathState.setPath(repeatPath);
    }

    // Close the current record and restore the path saved by pushPath
    private void popPath() throws ConnectorException
    {
        this.pathBuilder.endRecord();
        int count = this.pendingPaths.size();
        if (count > 0)
        {
            // Paths are restored last-in first-out, matching nested pushPath calls; with none
            // saved the tracker is left as it is.
            String path = this.pendingPaths.remove(count - 1);
            this.pathState.setPath(path);
        }
    }

    /**
     * Hook for subclasses, called when a record ends; does nothing here.
     */
    protected void onRecordEnd() throws Exception
    {
    }

    @Override
    public void write(char[] buff, int off, int len) throws Exception
    {
        parseChars(buff, off, len);
    }

    @Override
    public void flush() throws Exception
    {
        // Flushing the sink ends the parse and rethrows any stored error.
        finishParse();
    }
}
