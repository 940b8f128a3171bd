package LorbeVel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the tree TreeBuilder builds from streamed messages: its name, its child nodes in the
 * order they were completed, and its named field values.
 */
class MessageTreeNode {
    private final String name;
    private final List<MessageTreeNode> children = new ArrayList<MessageTreeNode>();
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    MessageTreeNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addChild(MessageTreeNode child) {
        children.add(child);
    }

    /** A later value for the same name replaces the earlier one. */
    public void addField(String name, String value) {
        fields.put(name, value);
    }
}
