package LorbeVel;

import java.util.Vector;

/**
 * Tree node with doubly linked children (first/last child, previous/next sibling), a child count
 * and a lazily built child list that every structural change clears.
 */
public class TreeNode2 extends BaseAttribute {
    private TreeNode2 parent;
    private TreeNode2 previousSibling;
    private TreeNode2 nextSibling;
    private TreeNode2 firstChild;
    private TreeNode2 lastChild;
    Vector namespaces;
    Vector attributes;
    Vector childrenCache;
    private StringBuilder text;
    int startOffset;
    int endOffset;
    int lineNumber;
    int columnNumber;
    private int childCount;
    /**
     * False while the NamePart is shared with another node; ensureOwnQName copies it before any
     * change.
     */
    private boolean ownsQName;
    private NamePart qualifiedName;

    public TreeNode2() {
        namespaces = new Vector();
        attributes = new Vector();
        qualifiedName = new NamePart();
        ownsQName = true;
    }

    public TreeNode2(TreeNode2 parent, String schema, String prefix, String qualifiedName, String localName, Vector attributes, Vector namespaces, int startOffset, int endOffset) {
        this.parent = parent;
        this.qualifiedName = new NamePart(qualifiedName, localName, schema, prefix);
        ownsQName = true;
        this.attributes = attributes;
        this.namespaces = namespaces;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    /**
     * The NamePart is shared with the caller, so ownsQName is false until a write forces a private
     * copy.
     */
    TreeNode2(TreeNode2 parent, NamePart qualifiedName, Vector attributes, Vector namespaces, int startOffset, int endOffset) {
        this.parent = parent;
        this.qualifiedName = qualifiedName;
        ownsQName = false;
        this.attributes = attributes;
        this.namespaces = namespaces;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    /**
     * Returns "" rather than null when no attribute has this name; the first match wins.
     */
    public String getAttribute(String attributeName) throws SshException {
        for (int i = 0; i < attributes.size(); i++) {
            XmlAttribute entry = (XmlAttribute) attributes.elementAt(i);
            if (entry.getName().equals(attributeName)) return entry.getValue();
        }
        return "";
    }

    /**
     * These getters read NamePart fields under other names: local name comes from qualifiedName,
     * namespace URI from prefix, prefix from schema.
     */
    public String getLocalName() {
        return qualifiedName.qualifiedName;
    }

    public String getNamespaceUri() {
        return qualifiedName.prefix;
    }

    public String getPrefix() {
        return qualifiedName.schema;
    }

    public String getName() {
        return qualifiedName.name;
    }

    /**
     * Copies a shared NamePart first so renaming this node never renames the nodes that share it.
     */
    public void setLocalName(String localName) {
        NamePart qName = ensureOwnQName();
        qName.setName(localName);
    }

    /**
     * Builds the path from the root down, e.g. root "a" with child "b" gives "/a/b".
     */
    public String getPath() {
        String path = "";
        if (parent != null) path = parent.getPath();
        path += "/" + getLocalName();
        return path;
    }

    public int getChildCount() {
        return childCount;
    }

    public TreeNode2 getParent() {
        return parent;
    }

    public TreeNode2 getFirstChild() {
        return firstChild;
    }

    public TreeNode2 getNextSibling() {
        return nextSibling;
    }

    /**
     * Copy-on-write: once owned, later calls return the same NamePart without copying.
     */
    NamePart ensureOwnQName() {
        if (qualifiedName == null || ownsQName == false) {
            qualifiedName = new NamePart(qualifiedName);
            ownsQName = true;
        }

        return qualifiedName;
    }

    public int countChildren() {
        return childCount;
    }

    public Vector getElementChildren() {
        return listChildren(true);
    }

    /**
     * Only the first call fills the cache, so the elementsOnly of that call decides the contents
     * until the next structural change clears it.
     */
    public Vector listChildren(boolean elementsOnly) {
        if (childrenCache == null) {
            childrenCache = new Vector(childCount);
            TreeNode2 child = firstChild;

            while (child != null) {
                if (elementsOnly) {
                    if (child.isElement()) childrenCache.add(child);
                }
                else childrenCache.add(child);

                child = child.nextSibling;
            }
        }

        return childrenCache;
    }

    /**
     * Checks this node's declarations, matching the argument against prefix and also against URI,
     * then asks each ancestor in turn; "" means nothing matched up to the root.
     */
    public String resolveNamespace(String prefix) {
        boolean found = false;
        String nsUri = "";

        for (int i = 0; i < namespaces.size(); i++) {
            XmlNamespaceDecl ns = (XmlNamespaceDecl) namespaces.get(i);

            if (ns.getPrefix().equals(prefix)) {
                nsUri = ns.getUri();
                found = true;
                break;
            }

            if (ns.getUri().equals(prefix)) {
                nsUri = ns.getUri();
                found = true;
                break;
            }
        }

        if (found) return nsUri;
        if (parent != null) return parent.resolveNamespace(prefix);

        return "";
    }

    /**
     * Splits on "/" with quoted segments kept whole, so a "/" inside an attribute value in
     * brackets does not split it.
     */
    public TreeNode2 selectNode(String path) {
        DelimitedTokenizer tok = new DelimitedTokenizer(path, "/");
        tok.setQuoteAware(true);

        return navigate(tok);
    }

    public TreeNode2 navigate(DelimitedTokenizer tok) {
        return navigate(tok, false);
    }

    public TreeNode2 navigate(DelimitedTokenizer tok, boolean usingOwnPath) {
        return navigate(tok, usingOwnPath, true, false, false);
    }

    /**
     * Reads one path step per call and recurses on the result while tokens remain; any step that
     * matches nothing returns null for the whole path.
     */
    public TreeNode2 navigate(DelimitedTokenizer tok, boolean usingOwnPath, boolean prefixed, boolean elementsOnly, boolean useCaseSensitiveNodeNames) {
        TreeNode2 result = null;
        String part = tok.extractToken();

        if (part.equals(".")) result = this;
        else if (part.equals("..") || part.equals("Parent::") || part.equals("++")) result = parent;
        else if (part.equals("next()") || part.equals("following-sibling::*[1]")) result = nextSibling;
        else if (part.equals("prev()") || part.equals("preceding-sibling::*[1]")) result = previousSibling;
        else if (part.equals("last()")) {
            // Walks from this node to the last of its own siblings, not to its last child.
            for (result = this; result.nextSibling != null; result = result.nextSibling);
        } else if (part.equals("child::*[1]") || part.equals("--")) result = firstChild;
        else {
            TreeNode2 child = null;
            int index = 0;
            int lastChildIndex = 0;
            String nodeName = "";
            int opBracketPos;

            // Splits "name[pred]" into the step name and the bracket text, e.g. "item[2]" gives
            // part "item" and nodeName "2".
            if ((opBracketPos = part.indexOf("[")) > -1) {
                nodeName = part.substring(opBracketPos + 1, part.indexOf("]", opBracketPos)).trim();
                part = part.substring(0, opBracketPos).trim();
            }

            int colonPos;
            // Turns "p:name" into "<uri>/name", adding a trailing "/" when the URI lacks one; an
            // unknown prefix ends the search with null.
            if (prefixed && (colonPos = part.indexOf(":")) != -1) {
                String nsUri = resolveNamespace(part.substring(0, colonPos).trim());

                if (nsUri.length() == 0) return null;
                if (!nsUri.endsWith("/")) nsUri += "/";

                part = nsUri + part.substring(colonPos + 1).trim();
            }

            // With usingOwnPath the step tests this node itself, not a child.
            if (usingOwnPath && part.length() > 0 && !matchesName(part, useCaseSensitiveNodeNames)) return null;

            if (nodeName.length() <= 0 || (firstChild == null && usingOwnPath == false)) {
                if (usingOwnPath == false) {
                    for (child = firstChild; child != null && !child.matchesName(part, useCaseSensitiveNodeNames); child = child.nextSibling);
                }
            } else if (isDigits(nodeName)) {
                // Positions are 1-based; "item[2]" counts down matching children and stops at the
                // second one.
                index = parseIndex(nodeName);
                if (firstChild == null && usingOwnPath) {
                    if (index != 1) return null;
                } else {
                    // The bound is childCount even when elementsOnly, and the empty-name branch
                    // indexes the cached list directly.
                    if (index < 1 || index > childCount) return null;
                    if (usingOwnPath == false) {
                        if (part.length() == 0) child = (TreeNode2) listChildren(elementsOnly).get(index - 1);
                        else {
                            for (child = firstChild; child != null; child = child.nextSibling) {
                                if (elementsOnly && !child.isElement()) continue;
                                if (child.matchesName(part, useCaseSensitiveNodeNames)) --index;
                                if (index == 0) break;
                            }
                        }
                    } else {
                        if (index != 1) return null;
                    }
                }
            } else if (nodeName.startsWith("@")) {
                String attributeName = "";
                String value = "";

                int assignmentPos;
                // Parses "[@name='value']"; without "=" the value stays "", so the test requires
                // an attribute with an empty value.
                if ((assignmentPos = nodeName.indexOf("=", 1)) > 1) {
                    attributeName = nodeName.substring(1, assignmentPos).trim();
                    index = assignmentPos + 1;
                    int valueEnd = nodeName.length() - 1;
                    char delim = nodeName.charAt(valueEnd);

                    // skip the opening quotes of a quoted value
                    if (delim == '"' || delim == '\'') {
                        while (index < valueEnd && nodeName.charAt(index) == delim) ++index;
                    }

                    delim = nodeName.charAt(valueEnd);
                    if (delim == '"' || delim == '\'') {
                        while (valueEnd >= index && nodeName.charAt(valueEnd) == delim) --valueEnd;
                    }

                    value = nodeName.substring(index, valueEnd + 1).trim();
                } else {
                    attributeName = nodeName.substring(1).trim();
                }

                if (usingOwnPath == false) {
                    for (child = firstChild; child != null; child = child.nextSibling) {
                        if (child.matchesName(part, useCaseSensitiveNodeNames) && child.hasAttribute(attributeName, value)) break;
                    }
                } else if (!hasAttribute(attributeName, value)) return null;
            } else {
                // Only "last()" or "last()-n" remain valid here; "last()-1" skips one match from
                // the end, giving the second to last.
                if (!nodeName.startsWith("last()")) return null;

                if ((index = nodeName.indexOf("-")) > -1) {
                    nodeName = nodeName.substring(index + 1).trim();
                    if (!isDigits(nodeName)) return null;

                    lastChildIndex = parseIndex(nodeName);
                }

                for (child = lastChild; child != null; child = child.previousSibling) {
                    if (child.matchesName(part, useCaseSensitiveNodeNames) && lastChildIndex-- == 0) break;
                }
            }

            result = child;
        }

        // When testing its own path the node itself is the result, and later steps continue from
        // it without usingOwnPath.
        if (usingOwnPath) result = this;
        if (tok.hasMoreTokens() && result != null) {
            return result.navigate(tok, false, prefixed, elementsOnly, useCaseSensitiveNodeNames);
        } else return result;
    }

    public boolean matchesName(String name) {
        return matchesName(name, false);
    }

    /**
     * An empty name or "*" matches any node.
     */
    public boolean matchesName(String name, boolean useCaseSensitiveNodeNames) {
        if (name.length() != 0 && !name.equals("*")) {
            return qualifiedName.matches(name, useCaseSensitiveNodeNames);
        }
        return true;
    }

    private static boolean isDigits(String key) {
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Caller has checked isDigits first; long digit strings overflow int without any error.
     */
    private static int parseIndex(String key) {
        int num = 0;
        for (int i = 0; i < key.length(); i++) {
            num *= 10;
            num += key.charAt(i) - '0';
        }
        return num;
    }

    /**
     * A "pfx:name" argument also requires that prefix; both name and value must match exactly.
     */
    public boolean hasAttribute(String name, String value) {
        String prefix = "";
        int p = name.indexOf(":");
        if (p >= 0) {
            prefix = name.substring(0, p);
            name = name.substring(p + 1);
        }
        for (int i = 0; i < attributes.size(); i++) {
            XmlAttribute aiv = (XmlAttribute) attributes.elementAt(i);
            if (prefix.length() > 0) {
                if (!aiv.getPrefix().equals(prefix))
                    continue;
            }

            if (aiv.getName().equals(name) && aiv.getValue().equals(value))
                return true;
        }
        return false;
    }

    /**
     * Links the node as the next sibling in this node's parent and updates the parent's count and
     * lastChild; both this node's cache and the parent's are cleared.
     */
    public void insertAfter(TreeNode2 node) {
        node.parent = parent;
        node.nextSibling = nextSibling;
        node.previousSibling = this;
        nextSibling = node;
        if (node.nextSibling != null) node.nextSibling.previousSibling = node;
        if (parent != null) {
            parent.childCount += 1;
            if (parent.lastChild == this) parent.lastChild = node;
            parent.invalidateChildCache();
        }
        invalidateChildCache();
    }

    public void appendChild(TreeNode2 node) {
        node.parent = this;
        linkAfter(lastChild, node);
    }

    /**
     * A null previous node, or an empty list, inserts the node at the front instead.
     */
    private void linkAfter(TreeNode2 previous, TreeNode2 node) {
        TreeNode2 prevNext = null;
        childCount += 1;

        if (firstChild == null || lastChild == null || previous == null) prependChild(node);
        else {
            prevNext = previous.nextSibling;
            previous.nextSibling = node;
            node.previousSibling = previous;
            node.nextSibling = prevNext;

            if (prevNext == null) lastChild = node;
            else prevNext.previousSibling = node;
            invalidateChildCache();
        }
    }

    private void prependChild(TreeNode2 node) {
        if (firstChild == null) {
            firstChild = node;
            lastChild = node;
            node.previousSibling = null;
            node.nextSibling = null;
        }
        else {
            node.nextSibling = firstChild;
            firstChild.previousSibling = node;
            firstChild = node;
        }
        invalidateChildCache();
    }

    public void removeByPath(String path) {
        TreeNode2 node = selectNode(path);
        if (node != null && node.parent != null) node.parent.removeNode(node);
    }

    /**
     * Ignores nodes that are not children of this node; the removed node keeps its own parent and
     * sibling links.
     */
    public void removeNode(TreeNode2 node) {
        if (node.parent != this) return;

        childCount -= 1;
        TreeNode2 previous = node.previousSibling;
        TreeNode2 next = node.nextSibling;

        if (previous == null) firstChild = next;
        else previous.nextSibling = next;

        if (next == null) lastChild = previous;
        else next.previousSibling = previous;

        invalidateChildCache();
    }

    public void removeChildAt(int index) {
        TreeNode2 node = getChildAt(index);
        if (node != null) removeNode(node);

        invalidateChildCache();
    }

    private void invalidateChildCache() {
        childrenCache = null;
    }

    public TreeNode2 findChild(String name) {
        TreeNode2 child = firstChild;
        while (child != null) {
            if (child.matchesName(name)) return child;

            child = child.nextSibling;
        }

        return null;
    }

    /**
     * Zero-based; an index past the end returns null.
     */
    public TreeNode2 getChildAt(int index) {
        TreeNode2 child = firstChild;

        while (index-- > 0 && child != null) child = child.nextSibling;

        return child;
    }

    /**
     * A null result from getChildAt (index past the end) makes linkAfter put the node first.
     */
    public void insertAfterChild(TreeNode2 node, int index) {
        node.parent = this;
        linkAfter(getChildAt(index), node);
    }

    public void insertChildAt(TreeNode2 node, int index) {
        insertAfterChild(node, index);
    }

    /**
     * Detaches every child from this node before dropping the list.
     */
    public void clearChildren() {
        TreeNode2 child = firstChild;
        while (child != null) {
            child.parent = null;
            child = child.nextSibling;
        }

        firstChild = null;
        lastChild = null;
        invalidateChildCache();
        childCount = 0;
    }

    public String getText() {
        return text == null ? "" : text.toString();
    }

    /**
     * Null or empty text releases the buffer, so getText returns "" afterwards.
     */
    public void setText(String text) {
        if (text != null && text.length() != 0) {
            if (this.text == null) this.text = new StringBuilder();
            else this.text.setLength(0);

            this.text.append(text);
        } else this.text = null;
    }

    public void appendText(String text) {
        if (this.text == null) this.text = new StringBuilder();
        this.text.append(text);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        TreeNode2 copy = (TreeNode2) super.clone();
        copy.ownsQName = false;
        ownsQName = false;
        return copy;
    }

    public boolean isElement() {
        return true;
    }
}
