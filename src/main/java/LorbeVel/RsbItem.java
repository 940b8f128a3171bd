package LorbeVel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Holds attribute values by position, with names mapped to those positions through nameToIndex; a
 * name's index is assigned once, as the map size at the time it is first added.
 */
public class RsbItem {
    private HashMap nameToIndex;
    private java.util.Vector values;
    private java.util.Vector namespaces;
    private boolean caseSensitive;
    /**
     * Positions whose only value so far is a null added through addValue; a second addValue on
     * such a position turns it into a two-element vector whose first element is null.
     */
    Vector<Integer> caseSensitiveOrNull = null;
    boolean hasPendingNulls = false;

    /**
     * Shares the name map and value vector with the source, so a change through either item shows
     * in both.
     */
    public static RsbItem shallowCopy(RsbItem other) {
        return new RsbItem(other.isCaseSensitive(), other.nameToIndex, other.values, other.getNamespaces());
    }

    /**
     * Copies the name map and the value vector, but the values are shared as the same objects, so
     * a multi-valued Vector element stays shared. Namespaces are not carried over.
     */
    public static RsbItem deepCopy(RsbItem other) throws ODataException {
        if (other == null) {
            return null;
        }
        RsbItem copy = new RsbItem(other.isCaseSensitive());
        HashMap nameMap = copy.getNameToIndex();
        for (Enumeration keys = PathUtil.keys(other.nameToIndex); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            nameMap.put(key, (Integer) other.nameToIndex.get(key));
        }
        Vector valueCopy = copy.getValues();
        valueCopy.setSize(other.values.size());
        for (int i = 0; i < other.values.size(); i++) {
            valueCopy.setElementAt(other.values.elementAt(i), i);
        }
        return copy;
    }

    // Updates this item in place from the other item.
    public void copyFrom(RsbItem other) throws ODataException {
        if (other == null)
            return;
        if (other.nameToIndex == null || other.nameToIndex.size() <= 0)
            return;
        // When this item already has names, the other's values are merged in by name through
        // setValue, so names keep this item's own indexes.
        if (this.nameToIndex != null && this.nameToIndex.size() > 0) { // non-empty
            // The index table must cover both the name count and the value count, since an index
            // may lie beyond the number of names.
            int valueLength = other.nameToIndex.size();
            if (other.values != null && other.values.size() > valueLength)
                valueLength = other.values.size();
            java.util.Vector toRemove = null;
            String[] idxToName = new String[valueLength];
            int nNewEntries = 0;
            for (Enumeration e = PathUtil.keys(other.nameToIndex); e.hasMoreElements();) {
                String newName = (String) e.nextElement();
                if (newName == null)
                    continue;
                int newIndex = ((Integer) other.nameToIndex.get(newName)).intValue();
                // Each index holds one name; if two names share an index, only the last one
                // enumerated is kept.
                if (newIndex < valueLength)
                    // we have a fast index -> name lookup structure here
                    idxToName[newIndex] = newName;
                else {
                    if (toRemove == null)
                        toRemove = new java.util.Vector();
                    toRemove.add(newName);
                }
            }
            nNewEntries = other.values == null ? 0 : other.values.size();
            for (int i = 0; i < valueLength; i++) {
                String newName = idxToName[i];
                if (newName == null)
                    continue;
                // A name whose index is past the end of the other's values is set to null.
                setValue(newName, i < nNewEntries ? other.values.elementAt(i) : null);
            }
            // clear the values of names whose index lies outside the value range
            if (toRemove != null)
                for (int i = 0; i < toRemove.size(); i++)
                    setValue((String) toRemove.get(i), null);
        } else { // empty
            // When this item is empty, the other's map, values and namespaces are copied entry by
            // entry, so later changes to either item's containers do not reach the other.
            if (this.nameToIndex == null)
                this.nameToIndex = new HashMap();
            else
                this.nameToIndex.clear();
            for (Enumeration keys = PathUtil.keys(other.nameToIndex); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                Object index = other.nameToIndex.get(key); // will be an Integer
                this.nameToIndex.put(key, index);
            }
            if (other.values != null) {
                if (this.values == null)
                    this.values = new java.util.Vector();
                else
                    this.values.clear();
                for (Iterator iter = other.values.iterator(); iter.hasNext();) {
                    Object val = iter.next();
                    this.values.add(val);
                }
            }
            if (other.namespaces != null) {
                if (this.namespaces == null)
                    this.namespaces = new java.util.Vector();
                else
                    this.namespaces.clear();
                for (Iterator iter = other.namespaces.iterator(); iter.hasNext();) {
                    Object ns = iter.next();
                    this.namespaces.add(ns);
                }
            }
        }

    }

    public RsbItem() {
        caseSensitive = false;
        namespaces = new java.util.Vector();
        nameToIndex = new HashMap();
        values = new java.util.Vector();
    }

    public RsbItem(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        namespaces = new java.util.Vector();
        nameToIndex = new HashMap();
        values = new java.util.Vector();
    }

    public RsbItem(boolean caseSensitive, HashMap nameToIndex, java.util.Vector values,
            java.util.Vector namespaces) {
        this.caseSensitive = caseSensitive;
        this.namespaces = namespaces;
        this.nameToIndex = nameToIndex;
        this.values = values;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Switching to case-insensitive is refused once names exist, because names stored in their
     * original case could no longer be found after normalization.
     */
    public void setCaseSensitive(boolean toCaseSensitive) throws ODataException {
        if (toCaseSensitive == false && nameToIndex.size() > 0)
            throw new ODataException("RSBItem",
                    "An item that already has attributes cannot be changed from case-sensitive to case-insensitive.");
        this.caseSensitive = toCaseSensitive;
    }

    public HashMap getNameToIndex() {
        return nameToIndex;
    }

    public void setNameToIndex(HashMap nameToIndex) {
        this.nameToIndex = nameToIndex;
    }

    public int getIndex(String inAttrName) {
        if (nameToIndex.containsKey(inAttrName))
            return ((Integer) nameToIndex.get(inAttrName)).intValue();
        else
            return -1;
    }

    public java.util.Vector getValues() {
        return this.values;
    }

    public void setStringAt(String stringValue, int posn) throws ODataException {
        // Positions are limited to 0 through 4096; outside that range this throws, while
        // setValueAt silently ignores the value.
        if (posn < 0 || posn > 4096)
            throw new ODataException("rsb:item", "Invalid index " + posn);
        setValueAt(stringValue, posn);
    }

    public void setValueAt(Object value, int posn) {
        if (posn < 0 || posn > 4096)
            return;
        // Grows the vector with null padding, so setting position 5 on an empty item gives size 6.
        if ((values.size()) < posn + 1)
            values.setSize(posn + 1);
        values.setElementAt(value, posn);
    }

    public Object getValueByName(String inAttrName) {
        Object result = null;
        return getValueAt(lookupIndex(inAttrName));
    }

    public Object getValueAt(int inPosn) {
        Object result = null;
        if (inPosn < 0 || inPosn + 1 > values.size())
            return null;
        result = values.get(inPosn);
        return result;
    }

    /**
     * Returns one value of a position: a plain String counts only as value 0, and a Vector is
     * indexed by inValPosn; anything else yields null.
     */
    public String getStringAt(int inPosn, int inValPosn) {
        String result = null;
        if (inPosn < 0 || inPosn + 1 > values.size())
            return null;
        Object value = values.get(inPosn);
        if (value instanceof String && inValPosn == 0)
            result = (String) value;
        else if (value instanceof Vector && ((Vector) value).size() > inValPosn)
            result = (String) ((Vector) value).get(inValPosn);
        return result;
    }

    /**
     * A single string is wrapped in a new vector, but a multi-valued attribute returns its own
     * vector, so changes to the result change the item.
     */
    public java.util.Vector getValuesByName(String inAttrName) {
        java.util.Vector result = null;
        Object obj = getValueByName(inAttrName);
        if (obj instanceof String) {
            result = new java.util.Vector();
            result.add(obj);
        } else if (obj instanceof Vector)
            result = (java.util.Vector) obj;
        return result;
    }

    /**
     * Retrieves a value of an attribute that may hold multiple values.
     * A negative position is only allowed when there is at most one value.
     */
    public Object getIndexedValue(String inAttrName, int inPosn) throws ODataException {
        Object value = getValueByName(inAttrName);
        if (value instanceof java.util.Vector) {
            java.util.Vector vecVal = (java.util.Vector) value;
            if (vecVal.size() > 1 && inPosn < 0)
                throw new ODataException("rsb:item", "More than one value is available for the attribute '"
                        + inAttrName + "'. Please be explicit by using a name of the form attrname#1.");
            if (inPosn < 0)
                inPosn = 0;
            // a position past the last value yields null
            value = (inPosn < vecVal.size()) ? vecVal.get(inPosn) : null;
        } else if (inPosn > 0)
            value = null;
        return value;
    }

    public void setValues(java.util.Vector values) {
        this.values = values;
    }

    public java.util.Vector getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(java.util.Vector namespaces) {
        this.namespaces = namespaces;
    }

    public void addMatchingNames(KeyInfo2 ki, HashMap matchNames, boolean isDelete) {
        for (Enumeration keys = PathUtil.keys(nameToIndex); keys.hasMoreElements();) {
            boolean matchesScope = false;
            boolean matchesPassphrase = false;
            boolean matchesPrincipal = false;
            String qName = (String) keys.nextElement();
            String currentPass = "";
            String currentPrincipal = "";
            int tokenIndex;
            // A name of the form scope:principal is split at the first colon, e.g. "p:user" gives
            // scope "p" and principal "user".
            tokenIndex = qName.indexOf(':');
            if (tokenIndex != -1) {
                // a colon that comes after an at sign belongs to an e-mail-like principal
                int atSign = qName.indexOf('@');
                if (atSign >= 0 && tokenIndex > atSign)
                    tokenIndex = -1; // we'll intentionally ignore this
            }
            if (tokenIndex != -1) {
                currentPass = qName.substring(0, tokenIndex);
                currentPrincipal = qName.substring(tokenIndex + 1);
            } else
                currentPrincipal = qName;
            if (ki.source != null) {
                // the scope is matched against the source pattern
                if (GlobMatcher.matches(currentPass, ki.source))
                    matchesScope = true;
            } else {
                if (currentPass.equals(""))
                    matchesScope = true;
                // This branch also accepts any scope when the passphrase is the "*" wildcard.
                if (ServerDetector.isSupported(5) && "*".equals(ki.passphrase))
                    matchesScope = true;
            }
            if (ki.passphrase != null) {
                // With hasPrivate the principal is matched as a glob pattern; otherwise it must
                // equal the passphrase exactly.
                if (ki.hasPrivate) { // use smart matching
                    if (GlobMatcher.matches(currentPrincipal, ki.passphrase))
                        matchesPrincipal = true;
                } else {
                    if (ki.passphrase.equals(currentPrincipal))
                        matchesPrincipal = true;
                }
            }
            if (matchesScope && matchesPrincipal) {
                // Matching names are recorded only for keys that are not public; the map value is
                // always an empty string.
                if (!ki.isPublic) {
                    matchNames.put(qName, "");
                }
            }
        }
    }

    public int lookupIndex(String attrName) {
        return findIndex(attrName, false);
    }

    public int findIndex(String attrName, boolean localeCompare) {
        // -1 is the returned value when an index is not found

        if (nameToIndex.size() <= 0 || attrName == null || attrName.length() <= 0)
            return -1;
        int res = findIndexInNamespaces(attrName);
        // The case-normalized retry happens only for case-insensitive items, and only when
        // localeCompare is false.
        if (res == -1 && !caseSensitive && !localeCompare) {
            String uName = PathUtil.normalizeCase(attrName);
            if (!attrName.equals(uName))
                res = findIndexInNamespaces(uName);
        }
        return res;
    }

    private int findIndexInNamespaces(String validName) {
        Object val = nameToIndex.get(validName);
        // An unqualified name is tried with each namespace prefix in order; the first match wins.
        if (val == null && validName.indexOf(':') == -1) { // try to combine with a namespace
            if (namespaces != null)
                for (int i = 0; i < namespaces.size(); i++) {
                    String ns = (String) namespaces.elementAt(i);

                    val = nameToIndex.get(ns + ":" + validName);
                    if (val != null)
                        break;
                }
        }
        if (val == null)
            return -1;
        return ((Integer) val).intValue();
    }

    public boolean addValueAtIndex(String name, String value, int pos, boolean isControl) throws ODataException {
        addValueAt(name, value, pos);
        return true;
    }

    public void addValue(String name, String val) throws ODataException {
        if (caseSensitiveOrNull == null)
            caseSensitiveOrNull = new java.util.Vector<>();
        if (!caseSensitive)
            name = PathUtil.normalizeCase(name);
        // The name was already normalized above, so localeCompare is true for case-insensitive
        // items to skip a second normalization pass.
        int pos = findIndex(name, !caseSensitive);
        if (pos == -1) {
            // just make the name to be in the hash map and add the value there
            pos = nameToIndex.size();
            nameToIndex.put(name, pos);
            setValueAt(val, pos);
            if (val == null) { // this could be a column with NULLs only
                caseSensitiveOrNull.add(pos);
                hasPendingNulls = true;
            }
            return;
        }
        // the name already exists, so the new value joins the existing one
        java.util.Vector mv = null;
        Object oldVal = null;
        if (values.size() > pos)
            oldVal = values.get(pos);
        if (oldVal == null) {
            // there isn't such a value - let's add it
            int realPos = hasPendingNulls ? caseSensitiveOrNull.indexOf(pos) : -1;
            // A position that first received a null and now gets a real value keeps both, as
            // [null, val].
            if (realPos >= 0) { // but first "resolve" the "pending NULL" on this pos
                mv = new java.util.Vector();
                mv.add(null);
                mv.add(val);
                setValueAt(mv, pos);
                caseSensitiveOrNull.remove(realPos); // resolved
                if (caseSensitiveOrNull.size() == 0)
                    hasPendingNulls = false;
            } else { // no pending NULLs on this pos
                setValueAt(val, pos);
                if (val == null) { // record a pending NULL on this pos
                    caseSensitiveOrNull.add(pos);
                    hasPendingNulls = true;
                }
            }
        } else if (oldVal instanceof String) {
            // convert existing values to a Vector
            mv = new java.util.Vector();
            mv.add(oldVal);
            mv.add(val);
            setValueAt(mv, pos);
        } else if (oldVal instanceof Vector) {
            mv = (java.util.Vector) oldVal;
            mv.add(val);
        }
    }

    /**
     * A position of -1 replaces the value; 0 on a single value replaces it; a larger position
     * turns the value into a vector padded with nulls up to that position.
     */
    public void addValueAt(String name, String value, int position) {
        if (position == -1)
            setValue(name, value);
        else {
            Object oldVal = null;
            int pos = lookupIndex(name);
            if ((pos == -1) && (position == 0))
                setValue(name, value);
            else if (pos != -1)
                if (this.values.size() > pos)
                    oldVal = this.values.get(pos);
            if (!(oldVal instanceof Vector) && position <= 0)
                setValue(name, value);
            else {
                Vector mv = null;
                if (!(oldVal instanceof Vector)) {
                    mv = new Vector();
                    mv.add(oldVal);
                    // For example, a single value "a" with position 3 and value "d" becomes [a,
                    // null, null, d].
                    while (mv.size() < position)
                        mv.add(null);
                    mv.add(value);
                    setValue(name, mv);
                } else {
                    mv = (java.util.Vector) oldVal;
                    while (mv.size() <= position)
                        mv.add(null);
                    mv.set(position, value);
                }
            }
        }
    }

    public void setValue(String name, Object value) {
        // A name already mapped is found as lookupIndex finds it (as given, then in lower case).
        int pos = lookupIndex(name);
        if (pos == -1) {
            if (!caseSensitive) {
                name = PathUtil.normalizeCase(name);
            }
            // just make the name to be in the hash map and add the value there
            pos = nameToIndex.size();
            nameToIndex.put(name, pos);
        }
        setValueAt(value, pos);
    }

    public void putValues(String name, java.util.Vector values) {
        setValue(name, values);
    }

    /**
     * Passing null drops every value but keeps the name map; otherwise the listed names keep their
     * index with a null value.
     */
    public void clearNamedValues(java.util.Vector items) throws ODataException {
        if (items == null) {
            values = new java.util.Vector();
        } else
            // we clear all the values while leaving an empty attribute
            for (int i = 0; i < items.size(); i++) {
                String attr;
                if (caseSensitive)
                    attr = (String) items.elementAt(i);
                else
                    attr = PathUtil.normalizeCase((String) items.elementAt(i));
                int pos = findIndex(attr, !caseSensitive);
                if (pos != -1 && values.size() > pos) {
                    values.setElementAt(null, pos);
                }
            }
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < values.size(); i++) {
            // multi-valued entries are printed as their vector
            String value = String.valueOf(values.elementAt(i));
            buff.append("[").append(i).append("]").append("=");
            buff.append(value);
            buff.append("\r\n");
        }
        return buff.toString();
    }
}
