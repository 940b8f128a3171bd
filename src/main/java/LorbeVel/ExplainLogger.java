package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

/**
 * Builds a structured tree representation of execution activity.
 *
 * <p>Each operation creates a node containing metadata and a list of child
 * nodes. Messages are stored in structured fields and rendered as a plain
 * text (ASCII) tree by {@link PlanTextFormatter}.</p>
 */
public class ExplainLogger extends TraceSupport {

    /**
     * All nodes opened while the stack is empty become children of this synthetic root, so several
     * top-level operations render as siblings under it.
     */
    private final ExplainNode rootNode;
    /**
     * Holds the chain of currently open nodes; the top is the node that messages, cursors and
     * parameters attach to.
     */
    private final Stack<ExplainNode> nodeStack;

    public ExplainLogger(int level, String tag, boolean reserved) {
        super(level, tag, reserved);
        rootNode = new ExplainNode();
        nodeStack = new Stack<ExplainNode>();
        rootNode.name = "EXPLAIN";
    }

    /** The synthetic root the top-level operations hang under. */
    protected ExplainNode getRoot() {
        return rootNode;
    }

    @Override
    protected void traceStart(ResultHandle result, String node, String[] fields, String[] values) throws Exception {
        openNode(result, null, node, fields, values);
    }

    @Override
    protected void traceElement(ResultHandle result, String message) throws Exception {
        openNode(result, null, message, null, null);
    }

    @Override
    protected void traceIndexed(ResultHandle result, String message, int slice) throws Exception {
        openNode(result, null, message, new String[]{"slice"}, new String[]{StringUtils.fromInt(slice)});
    }

    @Override
    protected void traceBlock(AbstractDatabaseCatalog plan, String message) throws Exception {
        openNode(null, plan, message, null, null);
    }

    @Override
    protected void traceStatement(String message) throws Exception {
        openNode(null, null, message, null, null);
    }

    @Override
    protected void traceError(Exception ex, ResultSet2 rs) throws Exception {
        synchronized (lock) {

            if (nodeStack.size() == 0) {
                return;
            }

            ExplainNode node = nodeStack.peek();

            if (ex != null) {
                String desc = StringUtils.exceptionText(ex);

                // An exception whose text is null or empty leaves the node's exception fields
                // blank, so nothing is rendered for it.
                if (!StringUtils.isNullOrEmpty(desc)) {
                    node.exceptionType = ex.toString();
                    node.exceptionText = desc;
                }
            }

            String msg = takeElapsedText();

            if (!StringUtils.isNullOrEmpty(msg)) {
                // Elapsed text is still taken from the clock when not explaining, but it is only
                // recorded on the node while explaining.
                if (isExplaining()) {
                    node.executionTime = msg;
                }
            }

            nodeStack.pop();

            // Once the outermost node closes, later nodes are tagged with the "reading result"
            // phase until onFinish() clears the flag.
            if (nodeStack.size() == 0) {
                timed = true;
            }
        }
    }

    @Override
    protected void traceRequest(String message, TraceLevel type) throws Exception {
        if (StringUtils.isNullOrEmpty(message)) {
            return;
        }

        synchronized (lock) {

            if (nodeStack.size() == 0) {
                return;
            }

            ExplainNode node = nodeStack.peek();

            // INFO and COMMENTS both go to infos; any other level not listed here is silently
            // dropped.
            if (type.equals(TraceLevel.INFO) || type.equals(TraceLevel.COMMENTS)) {
                node.infos.add(message);
            } else if (type.equals(TraceLevel.ACTION)) {
                node.actions.add(message);
            } else if (type.equals(TraceLevel.WARNING)) {
                node.warnings.add(message);
            }
        }
    }

    @Override
    protected void traceData(int dest, String source) throws Exception {
        if (StringUtils.isNullOrEmpty(source)) {
            return;
        }

        synchronized (lock) {

            if (nodeStack.size() == 0) {
                return;
            }

            ExplainNode node = nodeStack.peek();
            node.slices.add(source);
        }
    }

    @Override
    protected void traceComplete(Cursor cursor, ClauseType type) throws Exception {
        synchronized (lock) {

            if (nodeStack.size() == 0) {
                return;
            }

            ExplainNode node = nodeStack.peek();

            // A later cursor on the same open node overwrites the pushing level instead of adding
            // to it.
            node.pushingLevel = type.toString();

            Hashtable add = cursor.getColumnsByClause();

            // Without per-clause columns the flat column list is used; with them, every clause's
            // list shares one set, so an item listed under two clauses appears once.
            if (add == null) {

                List columns = cursor.getColumns();

                if (columns != null) {

                    HashSet res = new HashSet();
                    collectElements(node, columns, res);
                }

                return;
            }

            HashSet res = new HashSet();
            Enumeration vals = add.keys();

            while (vals.hasMoreElements()) {

                ClauseType t = (ClauseType) vals.nextElement();
                List select = (List) add.get(t);

                collectElements(node, select, res);
            }
        }
    }

    @Override
    protected void traceEnd(ResultHandle result) throws Exception {

        // A null result, null parameters or an empty list adds no line, so no bare "Parameters: "
        // ever appears.
        ParamList params = (result == null) ? null : result.getParameters();

        if (params == null || params.size() == 0) {
            return;
        }

        synchronized (lock) {

            if (nodeStack.size() == 0) {
                return;
            }

            ExplainNode node = nodeStack.peek();

            StringBuilder sb = new StringBuilder("Parameters");
            sb.append(": ");

            for (int i = 0; i < params.size(); i++) {

                if (i > 0) {
                    sb.append(", ");
                }

                Param p = params.get(i);

                // A null parameter still gets its separator, so "a=1, , b=2" keeps the slot of the
                // missing one.
                if (p != null) {
                    sb.append(p.getName());
                    sb.append("=");
                    sb.append(p.getValue());
                }
            }

            node.infos.add(sb.toString());
        }
    }

    @Override
    public void onFinish() {
        timed = false;
    }

    @Override
    public String describe() {
        String message;
        // Formatting and the optional file write happen under the lock, so the tree cannot change
        // while it is rendered.
        synchronized (lock) {
            ExplainNode node = currentTimeMillis();
            message = (node == null) ? "" : PlanTextFormatter.format(node);
            if (!StringUtils.isNullOrEmpty(label)) {
                try {
                    StringUtils.prepareFile(label);
                    StringUtils.writeFile(message, label, false);
                } catch (Exception ex) {
                    // the text is returned even if it cannot be written
                }
            }
        }
        return message;
    }

    @Override
    public void onClose() throws Exception {
    }

    /**
     * A root with exactly one child and no messages of its own is skipped so the output starts at
     * that child; otherwise the synthetic root is returned.
     */
    protected ExplainNode currentTimeMillis() {

        if (rootNode.children.size() == 1) {

            if (rootNode.infos.isEmpty()
                    && rootNode.actions.isEmpty()
                    && rootNode.warnings.isEmpty()) {

                return rootNode.children.get(0);
            }
        }

        return rootNode;
    }

    private void openNode(ResultHandle result, AbstractDatabaseCatalog plan, String message, String[] properties, String[] values) throws Exception {

        // An explicitly passed plan wins over the one taken from the result.
        if (plan == null && result != null) {
            plan = planOf(result);
        }

        synchronized (lock) {

            ExplainNode node = new ExplainNode();
            // Ids come from a counter that only grows, so ids are unique across the whole tree in
            // opening order, for example 1, 2, 3.
            node.id = StringUtils.fromInt(++depth);
            node.name = (message == null) ? "" : message;
            node.phase = (timed) ? "reading result" : "query execution";

            // Impact is shown only for a level other than the default, and only while tracing.
            if (level != defaultLevel) {
                if (isTracing()) {
                    node.impact = level.toString();
                }
            }

            if (properties != null && values != null) {

                // Surplus keys or values in mismatched arrays are ignored; unknown keys are
                // skipped.
                int num = Math.min(properties.length, values.length);

                for (int i = 0; i < num; i++) {

                    String key = properties[i];
                    String data = values[i];

                    if (StringUtils.textEquals("slice", key)) {
                        node.slice = data;
                    } else if (StringUtils.textEquals("new_query", key)) {
                        node.newQuery = data;
                    } else if (StringUtils.textEquals("instance", key)) {
                        node.instance = data;
                    }
                }
            }

            if (plan != null) {
                node.query = plan.toString();
            }

            ExplainNode parent = (nodeStack.size() == 0)
                    ? rootNode
                    : nodeStack.peek();

            parent.children.add(node);

            nodeStack.push(node);
        }
    }

    /**
     * Adds the text of each list item not yet in ident; duplicates and items whose description is
     * null are skipped. ident is shared by the caller across lists.
     */
    private void collectElements(ExplainNode explainnode, List<Object> list, HashSet<Object> ident) throws Exception {

        if (list == null) {
            return;
        }

        Database schema = Database.createDefault();

        for (Object item : list) {

            if (ident.contains(item)) {
                continue;
            }

            ident.add(item);

            String text = describe(item, schema);

            if (text != null) {
                explainnode.elements.add(text);
            }
        }
    }

    /**
     * Plain data holder for one traced operation. Empty strings mean "not set", and the formatter
     * omits them.
     */
    public static class ExplainNode {

        public String id = "";
        public String name = "";

        public String phase = "";
        public String impact = "";

        public String slice = "";
        public String newQuery = "";
        public String instance = "";

        public String query = "";

        public String executionTime = "";
        public String pushingLevel = "";

        public String exceptionType = "";
        public String exceptionText = "";

        public final List<String> infos = new ArrayList<String>();
        public final List<String> actions = new ArrayList<String>();
        public final List<String> warnings = new ArrayList<String>();
        public final List<String> slices = new ArrayList<String>();

        public final List<String> elements = new ArrayList<String>();

        public final List<ExplainNode> children = new ArrayList<ExplainNode>();
    }

    public static class PlanTextFormatter {

        public static String format(ExplainNode node) {
            StringBuilder sb = new StringBuilder();
            appendTree(sb, node, null, true);
            return sb.toString();
        }

        /**
         * The top call gets a null prefix, so the root line has no branch marker. Each deeper
         * level adds four characters: "|   " under a non-last sibling and spaces under the last
         * one.
         */
        private static void appendTree(StringBuilder sb, ExplainNode node, String prefix, boolean last) {
            String branch = prefix == null ? "" : (last ? "`-- " : "+-- ");
            String childPrefix = prefix == null ? "" : prefix + (last ? "    " : "|   ");

            sb.append(prefix == null ? "" : prefix).append(branch).append(describeNode(node)).append("\r\n");

            List<String> lines = buildLines(node);
            int lineCount = lines.size();
            int childCount = node.children.size();

            for (int i = 0; i < lineCount; i++) {
                // Detail lines use "`-- " only when they end the node, that is, on the final line
                // of a node with no children.
                boolean lastLine = (i == lineCount - 1) && childCount == 0;
                sb.append(childPrefix)
                  .append(lastLine ? "`-- " : "+-- ")
                  .append(lines.get(i))
                  .append("\r\n");
            }

            for (int i = 0; i < childCount; i++) {
                boolean lastChild = (i == childCount - 1);
                appendTree(sb, node.children.get(i), childPrefix, lastChild);
            }
        }

        private static String describeNode(ExplainNode node) {
            StringBuilder sb = new StringBuilder();

            if (!StringUtils.isNullOrEmpty(node.id)) {
                sb.append("[#").append(node.id).append("] ");
            }
            // A node without a name is shown as "op".
            sb.append(StringUtils.isNullOrEmpty(node.name) ? "op" : node.name);

            StringBuilder attrs = new StringBuilder();
            if (!StringUtils.isNullOrEmpty(node.impact)) {
                appendAttribute(attrs, "impact", node.impact);
            }
            if (!StringUtils.isNullOrEmpty(node.phase)) {
                appendAttribute(attrs, "phase", node.phase);
            }
            if (!StringUtils.isNullOrEmpty(node.slice)) {
                appendAttribute(attrs, "slice", node.slice);
            }

            if (attrs.length() > 0) {
                sb.append(" (").append(attrs.toString()).append(")");
            }

            return sb.toString();
        }

        private static void appendAttribute(StringBuilder sb, String label, String value) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(label).append("=").append(value);
        }

        /**
         * The lines always follow this fixed order, with exception and timing last.
         */
        private static List<String> buildLines(ExplainNode node) {
            List<String> lines = new ArrayList<String>();

            if (!StringUtils.isNullOrEmpty(node.query)) {
                lines.add("query: " + node.query);
            }
            if (!StringUtils.isNullOrEmpty(node.pushingLevel)) {
                lines.add("Pushing_Level: " + node.pushingLevel);
            }
            for (int i = 0; i < node.elements.size(); i++) {
                lines.add("element: " + node.elements.get(i));
            }
            for (int i = 0; i < node.infos.size(); i++) {
                lines.add("info: " + node.infos.get(i));
            }
            for (int i = 0; i < node.actions.size(); i++) {
                lines.add("action: " + node.actions.get(i));
            }
            for (int i = 0; i < node.warnings.size(); i++) {
                lines.add("warning: " + node.warnings.get(i));
            }
            for (int i = 0; i < node.slices.size(); i++) {
                lines.add("slice: " + node.slices.get(i));
            }
            if (!StringUtils.isNullOrEmpty(node.exceptionText)) {
                lines.add("exception (" + node.exceptionType + ")" + ": " + node.exceptionText);
            }
            if (!StringUtils.isNullOrEmpty(node.executionTime)) {
                lines.add("execution_time: " + node.executionTime + " ms");
            }

            return lines;
        }
    }

}
