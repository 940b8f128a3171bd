package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * A tracer that collects structured tracing events into an in-memory JSON
 * document.
 */
public class QueryTracer extends TraceSupport {

    /**
     * Root of the JSON tree describing all recorded operations.
     */
    private JsonObject rootObject;

    /**
     * Current node in the execution tree. All trace callbacks inspect and
     * update this node while it is non-null.
     */
    private TraceNode currentNode;

    public QueryTracer(int level, String label, boolean option) {
        super(level, label, option);
    }

    // ---- Trace hooks ----

    @Override
    protected void traceStart(ResultHandle statement, String category, String[] keys, String[] values) throws Exception {
        // Record an operation with additional attributes.
        recordOperationWithAttributes(statement, null, category, keys, values);
    }

    @Override
    protected void traceElement(ResultHandle statement, String category) throws Exception {
        // Record an operation for the given statement.
        recordOperation(statement, null, category);
    }

    @Override
    protected void traceIndexed(ResultHandle slice, String category, int sliceIdx) throws Exception {
        // Record an operation associated with a specific slice in a sliced query.
        recordOperationWithAttributes(slice, null, category, new String[] {
                "slice"
        }, new String[] {
                StringUtils.intToString(sliceIdx)
        });
    }

    @Override
    protected void traceBlock(AbstractDatabaseCatalog node, String category) throws Exception {
        // Record an operation over a query node.
        recordOperation(null, node, category);
    }

    @Override
    protected void traceStatement(String message) throws Exception {
        // Record an operation with plain string description.
        recordOperation(null, null, message);
    }

    /**
     * Closes the operation opened by the matching record call; does nothing once the tree has been
     * cleared or the root is already closed.
     */
    @Override
    protected void traceError(Exception e, ResultSet2 resultSet) throws Exception {
        synchronized (lock) {
            if (currentNode == null) {
                return;
            }

            // Capture result schema or exception info on the tracing object.
            if (resultSet != null && e == null) {
                // The result schema is attached only when the node being closed has the id held in
                // startId, so nested operations never carry a ResultSet entry.
                if (currentNode.id == startId) {
                    logResultSchema(resultSet);
                }
            } else if (e != null) {
                // An exception whose message is null or empty leaves no trace entry, though the
                // node is still closed below.
                String message = StringUtils.messageOf(e);
                if (!StringUtils.isNullOrEmpty(message)) {
                    JsonObject errorObj = new JsonObject();
                    errorObj.put("type", e.toString());
                    errorObj.put("message", message);
                    currentNode.data.put("exception", errorObj);
                }
            }

            // Record accumulated execution time for the operation just finished.
            String timeDescr = takeElapsedText();
            if (!StringUtils.isNullOrEmpty(timeDescr) && isExplaining()) {
                currentNode.data.put("execution_time", timeDescr);
            }

            // Close the current operation and move up the parent chain.
            currentNode = currentNode.parent;
            // Once the parent chain is exhausted, every later operation is tagged with the
            // "reading result" phase until onFinish resets the flag.
            if (currentNode == null) {
                // After closing the root operation, later operations belong to reading the result.
                timed = true;
            }
        }
    }

    @Override
    protected void traceRequest(String message, TraceLevel level) throws Exception {
        recordEvent(message, level, -1);
    }

    @Override
    protected void traceData(int sliceOrdinal, String description) throws Exception {
        recordEvent(description, TraceLevel.SLICE, sliceOrdinal);
    }

    /**
     * Appends one evaluation record per call; repeated calls on the same node accumulate under
     * "Query_Evaluation_Result".
     */
    @Override
    protected void traceComplete(Cursor cursor, ClauseType rank) throws Exception {
        synchronized (lock) {
            if (currentNode == null || cursor == null) {
                return;
            }

            // Build a record for the current evaluation and its results.
            JsonObject resultObj = new JsonObject();
            resultObj.put("Pushing_Level", rank == null ? null : rank.toString());

            JsonArray supported = new JsonArray();

            // Process the elements map if present (one entry per rank).
            Hashtable result = cursor.getElementsByRank();
            if (result == null) {
                // Without a rank map, render the plain list as a single entry.
                List elements = cursor.getElements();
                if (elements != null) {
                    JsonObject rankObj = new JsonObject();
                    rankObj.put("element", objectsToJson(elements, new HashSet<Object>()));
                    supported.add(rankObj);
                }
            } else {
                // Ensure we do not output the same object twice.
                HashSet visited = new HashSet();

                // Walk over all elements grouped by rank value.
                Enumeration en = result.keys();
                while (en.hasMoreElements()) {
                    ClauseType elementRank = (ClauseType) en.nextElement();
                    JsonObject rankObj = new JsonObject();
                    // Outside explain mode we include the rank.
                    if (!explainMode) {
                        rankObj.put("rank", elementRank == null ? null : elementRank.toString());
                    }
                    // Each rank has an array of expression entries.
                    rankObj.put("element", objectsToJson((List) result.get(elementRank), visited));
                    supported.add(rankObj);
                }
            }

            // Only attach "Unsupported_Elements" when we actually have data.
            if (!supported.isEmpty()) {
                resultObj.put("Unsupported_Elements", supported);
            }

            // Append evaluation result to the current operation under "Query_Evaluation_Result".
            JsonArray target = getOrCreateArray(currentNode.data, "Query_Evaluation_Result");
            target.add(resultObj);
        }
    }

    @Override
    protected void traceEnd(ResultHandle statement) throws Exception {
        // Checked before taking the lock so that an empty or missing parameter list costs no
        // synchronization.
        ParamList params = statement == null ? null : statement.getParameters();
        if (params == null || params.size() == 0) {
            return;
        }

        synchronized (lock) {
            if (currentNode == null) {
                return;
            }

            // Parameters are logged as an array under the current operation node.
            JsonArray parameterArray = getOrCreateArray(currentNode.data, "Parameters");
            for (Param param : params) {
                JsonObject parameterObj = new JsonObject();
                parameterObj.put("Name", param.getName());
                parameterObj.put("Value", param.getValue());
                parameterArray.add(parameterObj);
            }
        }
    }

    @Override
    public void onFinish() {
        timed = false;
    }

    @Override
    public String describe() {
        // Returns an empty string when no operation has been recorded since construction or the
        // last onClose.
        String traceText = "";
        synchronized (lock) {
            if (rootObject == null) {
                return traceText;
            }

            // Serialize the accumulated JSON tree.
            traceText = rootObject.toJson();
            // With a label set, the JSON is written to that file and read back; if either step
            // fails, the in-memory JSON is returned unchanged.
            if (!StringUtils.isNullOrEmpty(label)) {
                try {
                    StringUtils.writeText(traceText, label, false);
                    traceText = StringUtils.readText(label);
                } catch (Exception e) {
                    // In case of failure keep the raw JSON trace.
                }
            }
            return traceText;
        }
    }

    @Override
    public void onClose() throws Exception {
        synchronized (lock) {
            rootObject = null;
            currentNode = null;
        }
    }

    // ---- Internal helpers ----

    private void currentTimeMillis() {
        // Initializes the root JSON structure once per trace if necessary.
        if (rootObject != null) {
            return;
        }

        rootObject = new JsonObject();
        JsonObject modeObject = new JsonObject();
        // All operations appear in an "op" array under the mode name.
        modeObject.put("op", new JsonArray());
        rootObject.put(modeName, modeObject);
        onFinish();
    }

    private void pushOperation(AbstractDatabaseCatalog node, String description) {
        // Ids come from a shared counter that only ever increases, so ids stay unique across the
        // whole trace and are not nesting depths; the first operation gets 1 if depth starts at 0.
        int id = ++depth;
        JsonObject opObject = new JsonObject();
        opObject.put("id", StringUtils.intToString(id));
        opObject.put("desc", description);
        opObject.put("phase", timed ? "reading result" : "query execution");

        // Add impact information when it differs from the default and tracing is on.
        if (level != defaultLevel && isTracing()) {
            opObject.put("impact", level.toString());
        }

        if (node != null) {
            opObject.put("query", node.toString());
        }

        // The new node keeps the previous current node as its parent, which is the chain endLevel
        // walks back up.
        TraceNode newNode = new TraceNode(id, opObject, currentNode);
        if (currentNode == null) {
            // Top-level operation: attach directly to the root "op" array.
            currentOperations().add(opObject);
        } else {
            // Nested operation: attach to its parent's "op" array, creating it
            // if necessary.
            getOrCreateArray(currentNode.data, "op").add(opObject);
        }
        currentNode = newNode;
    }

    private JsonArray currentOperations() {
        // Navigate from the root object and return the top-level "op" array.
        JsonObject modeObject = (JsonObject) rootObject.get(modeName);
        if (modeObject == null) {
            modeObject = new JsonObject();
            modeObject.put("op", new JsonArray());
            rootObject.put(modeName, modeObject);
        }

        Object opValue = modeObject.get("op");
        if (!(opValue instanceof JsonArray)) {
            opValue = new JsonArray();
            modeObject.put("op", opValue);
        }
        return (JsonArray) opValue;
    }

    private void recordOperation(ResultHandle statement, AbstractDatabaseCatalog node, String description) throws Exception {
        recordOperationWithAttributes(statement, node, description, new String[0], new String[0]);
    }

    private void recordOperationWithAttributes(ResultHandle statement, AbstractDatabaseCatalog node, String description, String[] keys, String[] values) throws Exception {
        // If there is no explicit query node but we have a statement, compute the node
        // representation once before we enter the critical section.
        if (node == null && statement != null) {
            // The plan is computed outside the lock, which keeps that call from blocking other
            // tracing threads.
            node = planOf(statement);
        }

        synchronized (lock) {
            currentTimeMillis();
            pushOperation(node, description);

            // Attach additional simple attributes to the current node.
            for (int i = 0; i < keys.length; i++) {
                currentNode.data.put(keys[i], values[i]);
            }
        }
    }

    private void recordEvent(String event, TraceLevel type, int sliceIdx) {
        if (StringUtils.isNullOrEmpty(event)) {
            return;
        }

        synchronized (lock) {
            if (currentNode == null) {
                return;
            }

            // Slice events are stored with their ordinal under "slice"; other levels go to named
            // arrays below, and unlisted levels are dropped.
            if (type.equals(TraceLevel.SLICE)) {
                JsonArray slices = getOrCreateArray(currentNode.data, "slice");
                JsonObject sliceObj = new JsonObject();
                sliceObj.put("ordinal", StringUtils.intToString(sliceIdx));
                sliceObj.put("value", event);
                slices.add(sliceObj);
                return;
            }

            // Textual events go to an array named after their level.
            String target = null;
            if (type.equals(TraceLevel.INFO) || type.equals(TraceLevel.COMMENTS)) {
                target = "info";
            } else if (type.equals(TraceLevel.ACTION)) {
                target = "action";
            } else if (type.equals(TraceLevel.WARNING)) {
                target = "warning";
            }

            if (target != null) {
                getOrCreateArray(currentNode.data, target).add(event);
            }
        }
    }

    private void logResultSchema(ResultSet2 resultSet) throws Exception {
        // Snapshot the result-set column schema and attach it under "ResultSet".
        ColumnSpec[] columns = resultSet.getColumns();
        try {
            JsonObject rsObject = new JsonObject();
            rsObject.put("Schema", schemaToJson(columns));
            currentNode.data.put("ResultSet", rsObject);
        } catch (Exception e) {
            // Only failures while building the JSON are wrapped; an exception from getColumns
            // propagates as it is.
            throw ExceptionWrapper.wrap(e, new DataSourceException(393217,
                    "[Tracing info] Getting result set while tracing has been interrupted by exception."));
        }
    }

    private JsonArray schemaToJson(ColumnSpec[] columns) {
        JsonArray schemaArray = new JsonArray();
        if (columns == null) {
            return schemaArray;
        }

        for (int i = 0; i < columns.length; i++) {
            ColumnSpec column = columns[i];
            JsonObject columnObj = new JsonObject();
            columnObj.put("TableName", column.getTable());
            columnObj.put("TableAlias", column.getTableAlias());
            columnObj.put("ColumnName", column.getColumn());
            columnObj.put("ColumnAlias", column.getColumnAlias());
            schemaArray.add(columnObj);
        }
        return schemaArray;
    }

    private JsonArray objectsToJson(List<Object> supportedList, HashSet<Object> visited) throws Exception {
        // Convert a list of objects into their SQL textual representation,
        // skipping objects that were already seen.
        JsonArray array = new JsonArray();
        if (supportedList == null) {
            return array;
        }

        // One default Database instance serves to render every object in the list.
        Database database = Database.createDefault();
        for (Object obj : supportedList) {
            if (visited.contains(obj)) {
                continue;
            }
            // Mark the object as visited so it is printed only once.
            visited.add(obj);

            String sql = describe(obj, database);
            // Objects that render to null SQL are skipped, although they still count as visited.
            if (sql != null) {
                JsonObject entry = new JsonObject();
                entry.put("SQL", sql);
                if (!explainMode) {
                    entry.put("Object", obj.toString());
                }
                array.add(entry);
            }
        }
        return array;
    }

    private static JsonArray getOrCreateArray(JsonObject owner, String name) {
        // Returns the JsonArray stored under the given key, creating one if needed.
        Object value = owner.get(name);
        if (value instanceof JsonArray) {
            return (JsonArray) value;
        }

        JsonArray arr = new JsonArray();
        owner.put(name, arr);
        return arr;
    }

    private static String valueToJson(Object value) {
        // Converts arbitrary Java values into valid JSON literals.
        if (value == null) {
            return "null";
        }
        if (value instanceof JsonObject) {
            return ((JsonObject) value).toJson();
        }
        if (value instanceof JsonArray) {
            return ((JsonArray) value).toJson();
        }
        // Other Number types, such as Short or BigDecimal, fall through and are written as quoted
        // strings.
        if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Double
                || value instanceof Float) {
            // Numeric and boolean values can be written without quotes.
            return value.toString();
        }
        // Anything else is treated as a JSON string.
        return '"' + escapeJson(value.toString()) + '"';
    }

    private static String escapeJson(String text) {
        // Minimal JSON string escaping; control characters and quotes are escaped,
        // all other characters are emitted as-is.
        if (text == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        String hex = StringUtils.toHex(c, 1, true);
                        sb.append("\\u");
                        for (int j = hex.length(); j < 4; j++) {
                            sb.append('0');
                        }
                        sb.append(hex);
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Minimal ordered JSON object implementation. Keys preserve insertion order.
     */
    static class JsonObject {
        private final List<String> keys = new ArrayList<String>();
        private final List<Object> values = new ArrayList<Object>();

        private JsonObject() {}

        public void put(String key, Object value) {
            // Putting an existing key replaces its value in place and keeps its original position.
            int idx = keys.indexOf(key);
            if (idx >= 0) {
                values.set(idx, value);
            } else {
                keys.add(key);
                values.add(value);
            }
        }

        public Object get(String key) {
            int idx = keys.indexOf(key);
            return idx >= 0 ? values.get(idx) : null;
        }

        public String toJson() {
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append('"').append(QueryTracer.escapeJson(keys.get(i))).append('"').append(':');
                sb.append(QueryTracer.valueToJson(values.get(i)));
            }
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Minimal JSON array implementation aligned with {@link JsonObject}.
     */
    static class JsonArray {
        private final List<Object> items = new ArrayList<Object>();

        private JsonArray() {}

        public void add(Object value) {
            items.add(value);
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        public String toJson() {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(QueryTracer.valueToJson(items.get(i)));
            }
            sb.append(']');
            return sb.toString();
        }
    }

    /**
     * One open operation: its id, the JSON object it writes into, and the enclosing operation,
     * which is null at top level.
     */
    static class TraceNode {
        final int id;
        final JsonObject data;
        final TraceNode parent;

        TraceNode(int id, JsonObject data, TraceNode parent) {
            this.id = id;
            this.data = data;
            this.parent = parent;
        }
    }
}
