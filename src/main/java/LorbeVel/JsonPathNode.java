package LorbeVel;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class represents the Node Class for the JSON Path.
 *
 */


public class JsonPathNode extends BaseAttribute {

    private JsonPathNode parent;
    private JsonPathNode previousSibling;
    private JsonPathNode nextSibling;
    private JsonPathNode firstChild;
    private JsonPathNode lastChild;
    StringBuffer text = new StringBuffer();
    int index;
    int count;
    int position;
    boolean flagged = false;
    /** The JSON type of the node's value: 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null (-1 unknown). */
    int tokenType = -1;
    private int childCount = 0;

    private String name = "";
    private  int arrayIndex = 0;
    private int level = 0;
    /** Contructor
     */
    public JsonPathNode() {
    }

    /** Constructor
     * @param  parent the parent node
     * @param  index the index of the node
     */
    public JsonPathNode(JsonPathNode parent, int index) {
        this(parent, "", index);
    }

    public JsonPathNode(JsonPathNode parent, String name, int index) {
        this.name = name;
        this.parent = parent;
        this.index = index;
        this.position = index;
    }


    /**
     * Function to get the depth fro JSON path
     *
     * @return  value of depth.
     */

    public int getTokenType() {
        return tokenType;
    }

    public int getDepth() {
        return getLevel();
    }

    /**
     * @return  level of JSON path
     */
    public int getLevel() {
        return level;
    }

    /**
     * @param level level of JSON path
     */


    public   void setLevel(int level) {
        this.level = level;
    }

    /**
     * @return  name of JSON path
     */


    public String getName() {
        return name;
    }

    /**
     * @param name name of JSON path
     */
    public void setName(String name) {
        this.name = name;
    }

    private String getSegment() {
        if (name.length() > 0) {
            return name;
        } else {
            return "[" + arrayIndex + "]";
        }
    }

    public String getPath(boolean isGeneric) {
        return isGeneric ? getJsonPath() : getIndexPath();
    }

    public String getIndexPath() {
        String prefix = "";
        if (parent != null) {
            prefix = parent.getIndexPath();
        }

        String segment = getSegment();

        // Builds a path such as "/json/items/[2]"; an unnamed node shows its array index in
        // brackets.
        return prefix + "/" + segment;
    }

    private String getPathSegment() {
        if (name.length() > 0) {
            if (name.equals("json") && parent == null) {
                return "$";
            } else {
                // A root node named "json" becomes "$", so a root named "json" gives paths
                // like "$['items'][0]".
                return String.format("['%s']", name);
            }
        } else {
            return "[" + arrayIndex + "]";
        }
    }

    /**
     * @return details of JSON path.
     */
    public String getJsonPath() {
        String prefix = "";
        if (parent != null) {
            prefix = parent.getJsonPath();
        }
        String segment = getPathSegment();

        return prefix + segment;
    }

    /**
     * @return details of firstChild.
     */
    public JsonPathNode getFirstChild() {
        return firstChild;
    }

    /**
     * @return details of nextSibling.
     */
    public JsonPathNode getNextSibling() {
        return nextSibling;
    }

    /**
     * @return details of parent.
     */
    public JsonPathNode getParent() {
        return parent;
    }

    /**
     * @return details of child count.
     */
    public int getChildCount() {
        return childCount;
    }

    /**
     * @return copies of the children.
     */
    public Vector getChildren() {
        // Returns detached copies with no parent or siblings, so changing them does not affect
        // this tree.
        Vector result = new Vector(childCount);
        for (JsonPathNode m = firstChild; m != null; m = m.nextSibling) {
            JsonPathNode rs = new JsonPathNode(null, m.name, m.index);
            rs.setValue(m.getValue());
            rs.setLevel(m.getDepth());
            result.add(rs);
        }
        return result;
    }


    /**
     * Consumes one token per call and recurses on the rest; later tokens are always resolved
     * non-generically.
     */
    public JsonPathNode resolveTokens(StringTokenizer jsonpath, boolean isGeneric, boolean isMongoDb) {
        JsonPathNode ret = null;
        String tok = jsonpath.nextToken();
        if (tok.equals(".")) {
            ret = this;
        } else if (tok.equals("..") || tok.equals("Parent::") || tok.equals("++")) {
            ret = this.parent;
        } else if (tok.equals("next()") || tok.equals("following-sibling::*[1]")) {
            ret = this.nextSibling;
        } else if (tok.equals("prev()") || tok.equals("preceding-sibling::*[1]")) {
            ret = this.previousSibling;
        } else if (tok.equals("last()")) {
            ret = this;
            while (ret.nextSibling != null) {
                ret = ret.nextSibling;
            }
        } else if (tok.equals("child::*[1]") || tok.equals("--")) {
            ret = this.firstChild;
        } else {
            String[] idxExp = new String[1];
            idxExp[0] = "";
            tok = splitBracket(tok, idxExp);
            String idx = idxExp[0];

            // In generic mode the name is not looked up among children; it is instead matched
            // against this node at the end.
            if (!StringUtil.isEmpty(tok) && !isGeneric) {
                ret = firstChild;
                while (ret != null) {
                    if (ret.matchesName(tok)) {
                        break;
                    }
                    ret = ret.nextSibling;
                }
                if (ret == null) {
                    return null;
                }
            }

            if (idx.length() > 0) {
                if (ret == null) {
                    ret = this;
                }

                ret = ret.resolveIndex(idx, isGeneric, isMongoDb);
                if (ret == null) {
                    return null;
                }
            }
        }

        // This check runs after index resolution, so a matching name in generic mode overrides any
        // index result.
        if (isGeneric && matchesName(tok)) {
            ret = this;
        }
        if (jsonpath.hasMoreTokens() && ret != null) {
            return ret.resolveTokens(jsonpath, false, isMongoDb);
        } else {
            return ret;
        }
    }

    private JsonPathNode resolveIndex(String idx, boolean matchFirst, boolean isMongoDb) {
        JsonPathNode ret = null;
        int v = 0;
        int offset = 0;
        if (isNumeric(idx)) {
            int ii = parseIndex(idx);
            if (isMongoDb) {
                // A MongoDB index is zero-based; adding one makes it one-based like the other
                // indexes, so "0" selects the first child.
                ii++;
            }
            // An index outside 1..childCount gives null; in matchFirst mode only index 1, meaning
            // this node, succeeds.
            if (ii < 1 || ii > childCount) {
                return null;
            }
            if (matchFirst) {
                if (ii == 1) {
                    ret = this;
                } else {
                    return null;
                }
            } else {
                ret = firstChild;
                while (ret != null) {
                    ii--;
                    if (ii != 0) {
                        ret = ret.nextSibling;
                    } else {
                        break;
                    }
                }
                // The array index recorded is the index as written, not the MongoDB-adjusted one.
                ret.arrayIndex = parseIndex(idx);
            }


        } else {
            if (idx.startsWith("last()")) {
                int p = idx.indexOf('-');
                if (p > -1) {
                    String s = idx.substring(p + 1).trim();
                    if (isNumeric(s)) {
                        offset = parseIndex(s);
                    } else {
                        return null;
                    }
                }

                ret = lastChild;
                if (ret == null) {
                    return null;
                }
                // pos counts from one: with 5 children, "last()-1" gives position 4 on the second
                // to last child.
                int pos = ret.parent.childCount - offset;
                while (ret != null) {
                    if (offset == 0) {
                        break;
                    }
                    offset--;
                    ret = ret.previousSibling;
                }
                if (ret == null) {
                    return null;
                }

                ret.arrayIndex = pos;
            } else {
                return null;
            }
        }

        return ret;
    }

    public JsonPathNode resolve(JsonPathTokenizer jsonpath) {
        JsonPathNode ret = null;
        String tok = jsonpath.next();
        if (tok.equals("@") || tok.equals("$")) {
            ret = this;
        } else if (tok.equals("..")) {
            return null;
        } else {
            String indexOrSlice;
            String name;
            int v = 0;
            int i = 0;
            String[] idxExp = new String[1];
            idxExp[0] = "";
            name = splitBracket(tok, idxExp);
            indexOrSlice = idxExp[0];

            if (indexOrSlice.length() > 0 && firstChild != null) {
                if (isNumeric(indexOrSlice)) {
                    int idx = parseIndex(indexOrSlice);
                    // The check uses the total child count, but counting below skips children
                    // whose names do not match.
                    if (idx < 0 || idx >= childCount) {
                        return null;
                    }
                    ret = firstChild;
                    while (ret != null) {
                        if (ret.matchesName(name)) {
                            // idx counts down only on matching names, so "item[1]" selects the
                            // second child named item.
                            idx--;
                        }
                        if (idx < 0) {
                            break;
                        } else {
                            ret = ret.nextSibling;
                        }
                    }
                    if (ret == null) {
                        return null;
                    }
                    ret.arrayIndex = parseIndex(indexOrSlice);
                } else if (indexOrSlice.startsWith("last()")) {
                    int offset = 0;
                    int p = indexOrSlice.indexOf("-");
                    if (p > -1) {
                        String s = indexOrSlice.substring(p + 1).trim();
                        if (isNumeric(s)) {
                            offset = parseIndex(s);
                        } else {
                            return null;
                        }
                    }

                    ret = lastChild;
                    // lastChild is read without a null check, unlike resolveIndex; pos counts
                    // from zero among the children matching the name.
                    int pos = -1 - offset;
                    for (JsonPathNode m = firstChild; m != null; m = m.nextSibling) {
                        if (m.matchesName(name)) {
                            pos++;
                        }
                    }
                    while (ret != null) {
                        if (ret.matchesName(name)) {
                            if (offset == 0) {
                                break;
                            }
                            offset--;
                        }
                        ret = ret.previousSibling;
                    }
                    if (ret == null) {
                        return null;
                    }

                    ret.arrayIndex = pos;
                } else {
                    return null;
                }
            } else {
                ret = firstChild;
                while (ret != null) {
                    if (ret.matchesName(name)) {
                        break;
                    }
                    ret = ret.nextSibling;
                }
            }
        }
        if (jsonpath.hasNext() && ret != null) {
            return ret.resolve(jsonpath);
        } else {
            return ret;
        }
    }

    /**
     * Adds a Child for the given Node in  JSON path.
     *
     * @param   child a node
     */
    public void addChild(JsonPathNode child) {
        child.parent = this;
        insertAfter(lastChild, child);
    }

    /**
     * Insert a Node after the child
     *
     * @param   after the node to insert after
     * @param   child the node to insert
     */
    private void insertAfter(JsonPathNode after, JsonPathNode child) {
        // The count is raised before either branch, so both insert paths keep childCount equal to
        // the list length.
        childCount++;
        // With no children yet, or no anchor given, the child is placed at the front.
        if (firstChild == null || lastChild == null || after == null) {
            prependChild(child);
            return;
        }

        JsonPathNode next = after.nextSibling;
        after.nextSibling = child;
        child.previousSibling = after;
        child.nextSibling = next;
        if (next == null) {
            lastChild = child;
        }
    }

    private void prependChild(JsonPathNode child) {
        if (firstChild == null) {
            lastChild = firstChild = child;
            child.previousSibling = null;
            child.nextSibling = null;
        } else {
            child.nextSibling = firstChild;
            firstChild.previousSibling = child;
            firstChild = child;
        }
    }

    /**
     * Get the first child with the given name.
     *
     * @param   name the name to match
     */
    public JsonPathNode findChild(String name) {
        for (JsonPathNode m = firstChild; m != null; m = m.nextSibling) {
            if (m.matchesName(name)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Get the child at the given index.
     *
     * @param   index the position of the child.
     */
    public JsonPathNode childAt(int index) {
        JsonPathNode m = firstChild;
        while (index-- > 0 && m != null) {
            m = m.nextSibling;
        }
        return m;
    }

    /**
     * @return the value for the JSONPath Node.
     */

    public String getValue() {
        return String.valueOf(text);
    }

    /**
     * @param   txt the value for the JSONPath Node.
     */

    public void setValue(String txt) {
        text.setLength(0);
        text.append(txt);
    }

    /**
     * Matches the node name case-insensitively; an empty name or "*" matches any node.
     *
     * @param   name the name to match
     */

    public boolean matchesName(String name) {
        // An empty name or "*" matches any node, which lets "[2]" or "*[2]" select by position
        // alone.
        if (name.length() == 0 || name.equals("*")) {
            return true;
        }

        return this.name.equalsIgnoreCase(name);
    }

    private static String splitBracket(String s, String[] bracketContent) {
        final char BRACKET_OPEN = '[';
        final char BRACKET_CLOSE = ']';
        final char SLASH = '\\';

        if (s.contains("\\")) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < s.length(); ++i) {
                char ch = s.charAt(i);
                // A backslash escapes a bracket or another backslash, which is then kept as a
                // literal character.
                if (ch == SLASH && i + 1 < s.length()) {
                    char next = s.charAt(i + 1);
                    if (next == BRACKET_OPEN || next == BRACKET_CLOSE || next == SLASH) {
                        sb.append(s.charAt(++i));
                        continue;
                    }
                }
                if (ch == BRACKET_OPEN) {
                    int b = s.indexOf("]", i);
                    if (b > i) {
                        bracketContent[0] = s.substring(i + 1, b);

                        // Text after the first unescaped bracket pair is dropped; "a\[b\][0]"
                        // gives name "a[b]" and index "0".
                        break;
                    }
                }
                sb.append(ch);
            }
            return sb.toString();
        } else {
            if (s.contains("[")) {
                int open = s.indexOf("[");
                int close = s.indexOf("]", open);
                if (close > open) {
                    bracketContent[0] = s.substring(open + 1, close);
                    return s.substring(0, open);
                } else {
                    return s;
                }
            } else {
                return s;
            }
        }
    }

    /**
     * An empty string counts as numeric, and parseIndex then turns it into 0.
     */
    private static boolean isNumeric(String s) {
        for (int i = 0; i < s.length(); ++i) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static int parseIndex(String s) {
        int r = 0;
        for (int i = 0; i < s.length(); ++i) {
            // Overflow is not checked; very long digit strings wrap around.
            int offset = s.charAt(i) - '0';
            r = r * 10 + offset;
        }

        return r;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        JsonPathNode copy = (JsonPathNode) super.clone();
        copy.text = new StringBuffer(text);
        return copy;
    }


}
