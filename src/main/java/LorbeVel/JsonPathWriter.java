package LorbeVel;

import java.util.Hashtable;

/**
 * Reads JSON and flattens it into a set of paths and values.
 */
public class JsonPathWriter extends JsonStreamReader {

    protected int maxDepth = 0;
    protected boolean topLevel = true;
    protected boolean tracking = false;

    protected HandlerStack handlers = new HandlerStack();
    protected StringBuffer keyBuffer = new StringBuffer();
    protected JsonPathBuilder indexedPath;
    protected StringBuilder pathText;

    protected Hashtable<String,String> valueTypes = new Hashtable<String,String>(); // container type recorded for each path

    protected FlatStore flatStore = new FlatStore();

    /**
     * The flattened values: while active, each value put is added to the open record under the
     * column name of its path, and the column name is mapped to the path (getValues). The root
     * path is the path of the open record, else the first record path.
     */
    protected class FlatStore {
        private boolean active = false;
        private final Hashtable<String, String> columns = new Hashtable<String, String>();

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return this.active;
        }

        public String getRootPath() {
            if (pathBuilder.isInRecord())
                return pathBuilder.getPath();
            return rootPaths.isEmpty() ? "/json" : rootPaths.get(0);
        }

        /** Column names to the paths their values came from. */
        public Hashtable<String, String> getValues() {
            return this.columns;
        }

        public void put(String path, String value) {
            if (!pathBuilder.isInRecord())
                return;
            String name = pathBuilder.nameOf(path);
            if (name == null)
                return;
            this.columns.put(name, path);
            pathBuilder.addNamedValue(path, name, value);
        }
    }

    /**
     * Creates a new writer for the given config.
     * 
     * @param config
     * @throws ODataException
     */
    public JsonPathWriter(ConfigSession config) throws ODataException {
        // The parent constructor runs first, so xpathEngine is ready before the path builder is
        // made from it.
        super(config);
        
        indexedPath = new JsonPathBuilder(xpathEngine);
        // pathText shares the builder's buffer, so it sees every append without a copy.
        pathText = indexedPath.getBuffer();

        // The flat store is switched on here, so emitValue and pushPath record values from the
        // first token.
        flatStore.setActive(true);
    }
    
    @Override
    public Hashtable<String,String> getFlattened() {
        return flatStore.getValues();
    }

    /**
     * Returns the value type recorded for a specific path.
     * 
     * @param key   The path/key of the value 
     * @return  The type (object or array) recorded for the path, or null
     */
    public String getValueType(String key) {
        // Types are only stored while tracking is on, so without it every lookup answers null,
        // even for a known path.
        if (!tracking)
            return null;
        
        if (StringUtils.isNullOrEmpty(key))
            return null;

        // A Hashtable cannot hold null, so a missing path gives null and an unknown key never
        // throws.
        if (!valueTypes.containsKey(key))
            return null;

        return valueTypes.get(key);
    }

    /**
     * Indicate the depth into the JSON that should be visited.  A value less than zero indicates
     * full depth.
     * @param depth
     */
    public void setMaxDepth(int depth) {
        // Zero means no limit: configureParser is false, and no depth-limited array paths are
        // built.
        this.maxDepth = depth;
    }

    /**
     * Sets whether objects are handled at the top level.
     * 
     * @param set
     */
    public void setTopLevel(boolean set) {
        this.topLevel = set;
    }


    /**
     * Adds a new handler
     * 
     * @param handler
     */
    public void addHandler(NullHandlingMode handler) {
        this.handlers.add(handler);
    }

    /**
     * Whether tracking of value types should occur
     * 
     * @param set
     */
    public void setTracking(boolean set) {
        this.tracking = set;
    }

    /**
     * Set path values is unavailable with JSON writers
     *  
     * @throws ODataException 
     */
    @Override
    public void setPathValues(Hashtable values) throws ODataException {
        throw ErrorFactory2.toException(new ErrorBuilder(ErrorCategory.DATA_SOURCE,
            "ElementMap is not available here.  " + 
            "Please use JsonStream, JsonStreamIndexed or JsonStreamAggregates"));
    }

    /**
     * Set trim text method processing.
     * 
     * @param trim
     */
    @Override
    public void setTrimText(boolean trim) {
		super.setTrimText(trim);
        indexedPath.setTrim(trim);
	}
    
    /**
     * Override onCharacters so that we accumulate the text in the order
     * that it's read.
     * 
     * @param text
     */
    @Override
    public void onCharacters(String text) {
        // The parent always sees the text first; it is buffered here only while a handler is
        // active, so idle values are not stored twice.
        super.onCharacters(text);
        
        try {
            if (handlers.isIdle())
                return;

            keyBuffer.append(text);
        } 
        catch(Exception e) {
            this.error = e;
        }
    }


    /**
     * When starting a container, add to path
     */
    @Override
    public void onStartElement(String text) {
        // After an earlier failure, later containers are ignored so the stored state does not grow
        // further.
        if (error != null)
            return;
        
        super.onStartElement(text);

        String tok = this.resolveToken(text);

        if (!flatStore.isActive())
            return;
        
        // With repeated paths, an array opening at the root path is a repeat element and must not
        // start a handler.
        if (hasRepeatPaths) {
            if (inArray && pathState.length() == flatStore.getRootPath().length())
                return; 
        }

        try {
            if (handlers.isIdle()) {
                // With topLevel on, objects are not captured as a whole, so their members are
                // flattened one by one.
                if (inObject && !topLevel) {
                    if (pathState.length() > flatStore.getRootPath().length()) {
                        String path = pathState.toString();
                        handlers.start(path);
                        
                        if (tracking)
                            valueTypes.put(path, "object");
                    }
                }
                else if (inArray && pathState.length() > flatStore.getRootPath().length()) {
                    String path = pathState.toString();
                    handlers.start(path);
            
                    if (tracking)
                        valueTypes.put(path, "array");
                    
                    // With a depth limit, the array path is also kept in indexedPath so the
                    // element index can be added later.
                    if (this.configureParser()) {
                        if (indexedPath.length() > 0)
                            indexedPath.append(pathSegment(parser.getDepth() - 2, null));
                        else indexedPath.start(path);
                    }
                }
            }
            else {
                if (indexedPath.length() > 0) {
                    if(inArray || inObject) {
                        // Open arrays are skipped so the index or object marker comes from the
                        // nearest enclosing container that is not an open array.
                        int offset = parser.getDepth() - 2;
                        while (isArrayOpen(parser, offset)) {
                            offset--;
                            continue;
                        }
                        if (withinDepth(indexAt(offset))) {
                            if(parser.getToken(offset).equals("["))
                                indexedPath.appendIndex(indexAt(offset));
                            else indexedPath.appendObject();
                            
                            if (handlers.depth() < 2) {
                                if (inObject && !topLevel) {
                                    String path = indexedPath.toString();
                                    handlers.start(path);
                                    
                                    if (tracking)
                                        valueTypes.put(path, "object");
                                }
                                else if(inArray) {
                                    if (this.configureParser()) {
                                        String path = indexedPath.toString();
                                        handlers.start(path);
                            
                                        if (tracking)
                                            valueTypes.put(path, "array");
                                    }
                                }
                            }   
                        }
                        else {
                            // Beyond the depth limit the segment is skipped, so deeper levels do
                            // not grow the path.
                            indexedPath.skip();
                        }
                    }
                    else indexedPath.append(tok);
                }
            }
            
            // Every container opened while a handler is active is also reported to it, so its
            // nesting matches the closes seen in onEndElement.
            if (!handlers.isIdle()) {
                if (inArray) 
                    handlers.enterArray(pathSegment(parser.getDepth() - 2, null));
                else if(inObject)
                    handlers.enterObject(pathSegment(parser.getDepth() - 2, null));
            }
        }
        catch(Exception e) {
            this.error = e;
        }
    }


    @Override
    public void onEndElement(String text) {
        try {
            String tok = this.resolveToken(text);
            // An empty resolved token marks an array close; only that case keeps indexedPath on
            // line 298.
            boolean isArrayClose = StringUtils.isNullOrEmpty(tok);
            
            if (!handlers.isIdle()) {
                if (tok.equals("]")) {
                    handlers.exitArray();
                    // The handler is done when the close matches the container it started on; then
                    // the whole value is stored under the start path.
                    if (handlers.isDone()) {
                        pushPath(handlers.getPath(), handlers.getValue());
                        handlers.reset();
                        // Leaving the array value ends the array state, so the next value is not
                        // seen as part of it.
                        this.inArrayValue = false;
                    }
                }
                else if (tok.equals("}")) {
                    handlers.exitObject();
                    if (handlers.isDone()) {
                        pushPath(handlers.getPath(), handlers.getValue());
                        handlers.reset();
                    }
                }
                else {
                    if (isArrayClose || (parser.getCurrentType() != 0 && parser.getCurrentType() != 1)) {
                        if(handlers.depth() < 2 && indexedPath.length() > 0) {
                            if(isArrayClose) {
                                String rootNodeName = null;
                                // The index at the top of the parser stack gives the element
                                // position; it becomes the last path segment, for example root
                                // path then index 2.
                                int offset = parser.getDepth() - 1;
                                int depth = indexAt(offset);
                                if(withinDepth(depth)) {
                                    indexedPath.appendIndex(depth);
                                    rootNodeName = indexedPath.toString();
                                    pushPath(rootNodeName, currentValue);
                                    indexedPath.clear();
                                }
                            }
                            else pushPath(indexedPath.toString(), currentValue);
                        }
                        if (!handlers.isDone())
                            handlers.handleValue(tok, keyBuffer.toString());
                    }
                }
            }
            else {
                // Only an array close at the root path gets an index; deeper closes are left to
                // the parent.
                if(isArrayClose && this.pathState.length() == flatStore.getRootPath().length()) {
                    String rootNodeName = null;
                    int offset = parser.getDepth() - 1;
                    int depth = indexAt(offset);
                    if(withinDepth(depth)) {
                        this.pathState.getBuffer().append('[').append(depth).append(']');
                        rootNodeName = this.pathState.toString();
                        pushPath(rootNodeName, currentValue);
                        this.pathState.setPath("");
                    }
                }
            }
            
            if (!isArrayClose)
                indexedPath.clear();

            super.onEndElement(text);
        }
        catch(Exception e) {
            this.error = e;
        }
        finally {
            // Buffered text always belongs to one container, so it is cleared even when handling
            // fails.
            keyBuffer.setLength(0);
        }
    }

    /**
     * Records the value at the current path.
     * 
     * @param text
     */
    @Override
    protected void emitValue(String text) throws ConnectorException {
        String path = pathState.toString();
        
        // The first value matching a wildcard path becomes lastPage until a page has been emitted.
        if (!pageEmitted && wildcardPaths.size() > 0 && JsonPathBuilder.matches(wildcardPaths, path))
            lastPage = this.currentValue; 

        if (!flatStore.isActive())
            return;
        
        // While a handler is active, the value is part of a captured container and is stored when
        // that closes.
        if (handlers.isIdle())
            flatStore.put(path, this.currentValue);
    }

    /**
     * Records a path and its value.
     */
    protected void pushPath(String path, String value) throws ConnectorException {
        flatStore.put(path, value);
    }

    /**
     * The 0-based position of the current element in the array at offset; for the token of an
     * element, its position in the array holding it.
     */
    private int indexAt(int offset) {
        if (parser.getToken(offset).equals("["))
            return parser.readInt(offset) - 1;
        if (offset > 0 && parser.getToken(offset - 1).equals("["))
            return parser.readInt(offset - 1) - 1;
        return parser.readInt(offset);
    }

    /**
     * True when a depth limit is set.
     */
    private boolean configureParser() {
        // Any non-zero depth, negative included, counts as a limit here; withinDepth then treats
        // negative as unlimited.
        if(this.maxDepth != 0) 
            return true;
        return false;
    }

    private boolean withinDepth(int depth) {
        if(this.maxDepth < 0)
            return true;
        // Depth is compared strictly, so with a limit of 2 only indexes 0 and 1 pass.
        if(depth < this.maxDepth)
            return true;
        return false;
    }

}
