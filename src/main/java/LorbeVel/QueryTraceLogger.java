package LorbeVel;

/**
 * The XML form of the explain tree: the operations collected by {@link ExplainLogger} are written
 * as nested op elements under one element named after the mode, and the document is also written
 * to the output file when one is set.
 */
public class QueryTraceLogger extends ExplainLogger {

    public QueryTraceLogger(int level, String fileName, boolean explainMode) {
        super(level, fileName, explainMode);
    }

    @Override
    public String describe() {
        String xml;
        synchronized (lock) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            sb.append('<').append(modeName).append(">\r\n");
            for (ExplainNode child : getRoot().children) {
                appendNode(sb, child, "  ");
            }
            sb.append("</").append(modeName).append(">\r\n");
            xml = sb.toString();
            // The document is returned even when it cannot be written.
            if (!StringUtils.isNullOrEmpty(label)) {
                try {
                    StringUtils.prepareFile(label);
                    StringUtils.writeFile(xml, label, false);
                } catch (Exception ex) {
                }
            }
        }
        return xml;
    }

    private static void appendNode(StringBuilder sb, ExplainNode node, String indent) {
        sb.append(indent).append("<op");
        appendAttribute(sb, "id", node.id);
        appendAttribute(sb, "desc", node.name);
        appendAttribute(sb, "phase", node.phase);
        appendAttribute(sb, "impact", node.impact);
        appendAttribute(sb, "slice", node.slice);
        appendAttribute(sb, "new_query", node.newQuery);
        appendAttribute(sb, "instance", node.instance);
        sb.append(">\r\n");
        String inner = indent + "  ";
        appendElement(sb, inner, "query", node.query);
        appendElement(sb, inner, "Pushing_Level", node.pushingLevel);
        for (String element : node.elements)
            appendElement(sb, inner, "element", element);
        for (String info : node.infos)
            appendElement(sb, inner, "info", info);
        for (String action : node.actions)
            appendElement(sb, inner, "action", action);
        for (String warning : node.warnings)
            appendElement(sb, inner, "warning", warning);
        for (String slice : node.slices)
            appendElement(sb, inner, "slice", slice);
        if (!StringUtils.isNullOrEmpty(node.exceptionText)) {
            sb.append(inner).append("<exception");
            appendAttribute(sb, "type", node.exceptionType);
            sb.append('>').append(StringUtils.escapeXml(node.exceptionText)).append("</exception>\r\n");
        }
        appendElement(sb, inner, "execution_time", node.executionTime);
        for (ExplainNode child : node.children)
            appendNode(sb, child, inner);
        sb.append(indent).append("</op>\r\n");
    }

    /** Empty values are left out, as in the other forms of the tree. */
    private static void appendAttribute(StringBuilder sb, String name, String value) {
        if (!StringUtils.isNullOrEmpty(value))
            sb.append(' ').append(name).append("=\"").append(StringUtils.escapeXml(value)).append('"');
    }

    private static void appendElement(StringBuilder sb, String indent, String name, String value) {
        if (!StringUtils.isNullOrEmpty(value))
            sb.append(indent).append('<').append(name).append('>').append(StringUtils.escapeXml(value))
                    .append("</").append(name).append(">\r\n");
    }
}
