package LorbeVel;

import java.util.Hashtable;
import java.util.Stack;

/**
 * MessageListener2 handler for building node trees on the fly.
 */
class TreeBuilder implements MessageListener2
{

    public TreeBuilder()
    {
    }

    /**
     * Starts a new node.
     *
     * @param optString The node name; if <i>null</i>, the name is taken from the name stack.
     */
    @Override
    public void onStart(String optString)
    {
        MessageTreeNode startNode;
        // A null name means the name was pushed earlier by onData; with an empty name stack, pop
        // throws.
        if (optString == null)
        {
            String nodeName = nameStack.pop();

            //Store the node on a stack of unfinished elements.
            startNode = new MessageTreeNode(nodeName);
            nodeStack.push(startNode);
        } else
        {
            startNode = new MessageTreeNode(optString);
            nodeStack.push(startNode);
        }
    }

    /**
     * Completes the current node: a top-level node is stored by name, others are added to their parent.
     */
    @Override
    public void onEnd()
    {
        // A node with no open parent is stored by name, and a later top-level node with the same
        // name replaces it.
        if (nodeStack.size() == 1)
        {
            MessageTreeNode endNode = nodeStack.pop();
            nodesByName.put(endNode.getName(), endNode);
        } else
        {
            MessageTreeNode endNode = nodeStack.pop();
            nodeStack.peek().addChild(endNode);
        }
    }

    /**
     * Adds a string to the name stack.
     *
     * @param value The text to store.
     */
    @Override
    public void onData(String value)
    {
        nameStack.push(value);
    }

    /**
     * Adds the last pushed name with this value to the current node.
     *
     * @param theEvent The value.
     */
    @Override
    public void onError(String theEvent)
    {
        // Pairs the most recent onData name with this value as a field of the open node; it needs
        // both an open node and a pushed name.
        MessageTreeNode endNode = nodeStack.peek();
        endNode.addField(nameStack.pop(), theEvent);
    }

    /**
     * Find the tree for a given name.
     *
     * @return The tree or <i>null</i> if there is none.
     */
    public MessageTreeNode findNode(String id)
    {
        return (id != null)
                ? nodesByName.get(id)
                : null;
    }

    /**
     * A stack of names.
     */
    private Stack<String> nameStack = new Stack<String>();

    /**
     * A stack of elements.
     */
    private Stack<MessageTreeNode> nodeStack = new Stack<MessageTreeNode>();

    /**
     * Map for completed top-level nodes.
     */
    private Hashtable<String, MessageTreeNode> nodesByName = new Hashtable<String, MessageTreeNode>();

}
