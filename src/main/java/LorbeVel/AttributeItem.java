package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Item holding named attribute values, backed either by a VectorStore or by a hash based RsbItem.
 * Related child items can be attached; lookups optionally fall back to them.
 */
public class AttributeItem {

    private boolean vectorBased = true;

    private VectorStore vectorStore = null;
    private RsbItem hashStore = null;
    private boolean resolving = false;
    private ArrayList children = null;

    // Optional name of item
    public String name = null;

    private HashMap attributeMap = null;

    /**
     * Create an AttributeItem with named "anonymous" and case-sensitivity set to false.
     */
    public AttributeItem() {
        this("anonymous", false, true);
    }

    /**
     * Create an AttributeItem with named <code>name</code> and case-sensitivity set to false.
     */
    public AttributeItem(String name) {
        this(name, false, true);
    }

    /**
     * Create an AttributeItem with named according to value of <code>name</code> and
     * case-sensitivity according to value of <code>caseSensitivity</code>.
     *
     * @param name            name of the item
     * @param caseSensitivity true if this item is case-sensitive. false otherwise
     * @param vectorBased     true for a vector based store, false for a hash based store
     */
    public AttributeItem(String name, boolean caseSensitivity, boolean vectorBased) {
        this.name = name;
        this.vectorBased = vectorBased;
        if (vectorBased) {
            this.vectorStore = new VectorStore(caseSensitivity);
        } else {
            this.hashStore = new RsbItem(caseSensitivity);
        }
    }

    /**
     * @param name  Name of this item
     * @param store VectorStore instance
     */
    public AttributeItem(String name, VectorStore store) {
        // The given store is kept as is and not copied.
        this.name = name;
        this.vectorBased = true;
        this.vectorStore = store;
    }

    /**
     * The given store is kept as is and not copied.
     */
    public AttributeItem(String name, RsbItem store) {
        this.name = name;
        this.vectorBased = false;
        this.hashStore = store;
    }

    /**
     * The stores are deep copied, but the children list is new while holding the same child items
     * as the source. Extra attributes go through putExtraAttribute, so empty names or values are
     * dropped again. Values are set last, so a copy of the source's value vector replaces whatever
     * the store copy held.
     */
    public static AttributeItem deepCopy(AttributeItem source, boolean copyChildren) throws ODataException {
        AttributeItem dest = null;
        if (source.isVectorBased()) {
            dest = new AttributeItem(source.name, VectorStore.deepCopy(source.vectorStore));
        } else {
            dest = new AttributeItem(source.name, RsbItem.deepCopy(source.hashStore));
        }
        if (copyChildren && (source.children != null)) {
            dest.children = new ArrayList();
            dest.children.addAll(source.children);
        }
        if (source.attributeMap != null) {
            Enumeration atts = ItemUtils.keys(source.attributeMap);
            while (atts.hasMoreElements()) {
                String key = (String) atts.nextElement();
                dest.putExtraAttribute(key, (String) source.attributeMap.get(key));
            }
        }

        dest.setValues(source.getValues() == null ? null : new Vector(source.getValues()));
        return dest;
    }

    /**
     * The children list is shared by reference when copied, so adding or clearing children on
     * either item affects both. On the vector path a failure to read the attributes is swallowed,
     * and the copy then starts without them. Only that path copies values afterwards.
     */
    public static AttributeItem shallowCopy(AttributeItem source, boolean copyChildren) {
        AttributeItem dest = null;
        String name = source.name;
        if (source.isVectorBased()) {
            VectorStore store = new VectorStore(source.isReadOnly());
            try {
                store.setAttributes(source.getAttributes());
            } catch (ODataException ode) {
            }
            dest = new AttributeItem(name, store);
            dest.setValues(source.getValues());
        } else {
            RsbItem store = RsbItem.shallowCopy(source.hashStore);
            dest = new AttributeItem(name, store);
        }
        if (copyChildren) {
            dest.children = source.children;
        }
        return dest;
    }

    /**
     * Copies the values from the source item to this item.
     *
     * @param source
     * @param copyChildren
     */
    public void assignFrom(AttributeItem source, boolean copyChildren) {
        // This replaces this item's store and name with copies taken from the source. The children
        // list becomes shared with the source when copyChildren is set and is left untouched
        // otherwise. Values are applied last, after the store swap, so they land in the new store.
        this.name = source.name;
        if (source.isVectorBased()) {
            VectorStore store = new VectorStore(source.isReadOnly());
            try {
                store.setAttributes(source.getAttributes());
            } catch (ODataException ode) {
            }
            this.vectorBased = true;
            this.vectorStore = store;
        } else {
            RsbItem store = RsbItem.shallowCopy(source.hashStore);
            this.name = source.name;
            this.vectorBased = false;
            this.hashStore = store;
        }
        if (copyChildren) {
            this.children = source.children;
        }
        setValues(source.getValues());
    }

    /**
     * Returns a new item holding the attributes whose names match <code>objects</code>.
     *
     * @param objects the names to match against the attribute names of this item
     * @param minus   true if the children items are searched as well
     * @return an AttributeItem that is a subset of this item.
     */
    public AttributeItem subset(String objects, boolean minus) throws ODataException {
        // The subset keeps this item's case flag and store kind. On vector items each value list
        // is copied into a new Vector, so the subset does not share lists with this item.
        boolean sensitivity;
        if (this.vectorBased) {
            sensitivity = vectorStore.isCaseSensitive();
        } else {
            sensitivity = hashStore.isCaseSensitive();
        }
        AttributeItem answer = new AttributeItem(name, sensitivity, this.vectorBased);
        Vector list = matchNames(objects, minus);
        for (int i = 0; i < list.size(); i++) {
            String key = (String) list.elementAt(i);
            if (this.vectorBased) {
                answer.putValues(key, new Vector(getValues(key, minus)));
            } else {
                answer.addAttribute(key, getValue(key, minus));
            }
        }
        return answer;
    }

    /**
     * Returns the flag the underlying store was created with.
     */
    public boolean isReadOnly() {
        if (vectorBased) {
            return vectorStore.isCaseSensitive();
        } else {
            return hashStore.isCaseSensitive();
        }
    }

    /**
     * Sets the flag of the underlying store.
     *
     * @param readOnly the new flag value
     */
    public void setReadOnly(boolean readOnly) throws ODataException {
        if (vectorBased) {
            vectorStore.setCaseSensitive(readOnly);
        } else {
            hashStore.setCaseSensitive(readOnly);
        }
    }

    /**
     * Adds another related AttributeItem to this one, unless it is already a child of this one.
     *
     * @param item
     */
    public void addChild(AttributeItem item) {
        // addChild uses contains, which relies on equals, so adding an item that is already a
        // child does nothing.
        if (children == null) {
            children = new ArrayList();
        } else {
            if (children.contains(item)) {
                // already a child.
                return;
            }
        }
        children.add(item);
    }

    /**
     * Clear any related items
     */
    public void clearChildren() {
        if (children != null) {
            children.clear();
        }
    }

    /**
     * Adds an attribute name/value pair.
     *
     * @param name   of the value
     * @param value1 to add
     */
    public void setAttribute(String name, String value1) throws ODataException {
        if (vectorBased) {
            vectorStore.addValue(name, value1);
        } else {
            hashStore.addValue(name, value1);
        }
    }

    /**
     * With null, "*" or "*:*" the store is given a null list. Otherwise the list holds the names
     * matched in this item only, without children.
     */
    public void restrictTo(String restrictions) throws ODataException {
        Vector restrictionVec = null;
        if ((restrictions != null) && (!restrictions.equals("*")) && (!restrictions.equals("*:*"))) {
            restrictionVec = matchNames(restrictions, false);
        }
        if (vectorBased) {
            vectorStore.clearNamedValues(restrictionVec);
        } else {
            hashStore.clearNamedValues(restrictionVec);
        }
    }

    /**
     * Retrieves the map which associates the attribute names and their values.
     *
     * @return a map associating the attribute name to their values.
     */
    public HashMap getAttributes() throws ODataException {
        if (vectorBased) {
            return vectorStore.getAttributes();
        } else {
            throw new ODataException("rsbVectorItem", "The attribute hash is not available for the Vector items.");
        }
    }

    /**
     * This is an accessor for the values of this item.
     *
     * @return the values of this item.
     */
    public Vector getValues() {
        if (vectorBased) {
            return vectorStore.getValues();
        }
        return hashStore.getNamespaces();
    }

    /**
     * Adds the specified attribute to this item
     *
     * @param att The attribute to be added
     */
    public void addValue(String att) throws ODataException {
        Vector values = getValues();
        values.add(att);
    }

    /**
     * Sets the values for this item directly.
     */
    public void setValues(Vector values) {
        if (vectorBased) {
            vectorStore.setValues(values);
        } else {
            hashStore.setNamespaces(values);
        }
    }


    /**
     * All the name/attribute pair will be copied from source. If copyChildren is true all the related objects will be added too.
     *
     * @param source
     * @param copyChildren
     */
    public void mergeFrom(AttributeItem source, boolean copyChildren) throws ODataException {
        if (vectorBased) {
            vectorStore.copyFrom(source.vectorStore);
        } else {
            hashStore.copyFrom(source.hashStore);
        }
        if (copyChildren && (source.children != null)) {
            if (children == null) {
                children = new ArrayList();
            }
            children.addAll(source.children);
        }
    }

    /**
     * Returns the index of a specific attribute in a hash based item.
     *
     * @param name the name of the attribute.
     * @return returns the given index
     * @throws ODataException if this item is vector based
     */
    public int getKeyIndex(String name) throws ODataException {
        if (vectorBased) {
            throw new ODataException("rsbHashItem", "Using a key index is not applicable for a hashtable based item.");
        }
        return hashStore.lookupIndex(name);
    }

    /**
     * Convenience method for getting the value associated with the given attribute name, checking children too.
     *
     * @param name matching the name of the attribute that must be extracted.
     * @return the attribute value associated with the given attribute name. Otherwise, null
     * @throws ODataException if an exception has occurred
     */
    public String getValue(String name) throws ODataException {
        return getValue(name, true);
    }

    /**
     * Convenience method for getting the value associated with the given attribute name.
     *
     * @param name         matching the name of the attribute that must be extracted.
     * @param checkForkids true if all the children items must be checked. otherwise check only this item.
     * @return the attribute value associated with the given attribute name. Otherwise, null
     * @throws ODataException if an exception has occurred
     */
    public String getValue(String name, boolean checkForkids) throws ODataException {
        String value = null;
        if (vectorBased) {
            KeyInfo2 cname = ItemUtils.parseKey(name, vectorStore.isCaseSensitive());
            if (cname != null) {
                value = getValue(cname, checkForkids);
            }
        } else {
            value = (String) getRawValue(name, checkForkids, -1);
        }
        return value;
    }

    /**
     * Private keys answer with the number of matching names, written as text. Public keys with
     * algorithm -1 answer with the value count. Public keys with algorithm n answer with the n-th
     * value, counted from 1, or null when fewer exist; for example, n=3 with two values gives
     * null. A plain key must not have several values, and one value is returned as is.
     */
    public String getValue(KeyInfo2 key, boolean checkForkids) throws ODataException {
        String answer = null;
        Object raw = null;
        if (key.hasPrivate) {
            HashMap matches = new HashMap();

            collectMatches(key, matches, checkForkids);
            answer = "" + matches.size();
        } else {
            Vector values = getValues(key.format, checkForkids);
            if (values != null) {
                if (key.isPublic) {
                    if (key.algorithm == -1) {
                        answer = "" + values.size();
                    } else if (values.size() >= key.algorithm) {
                        answer = (String) values.elementAt(key.algorithm - 1);
                    }
                } else {
                    if (values.size() > 1) {
                        throw new ODataException("rsb:item", "More than one value is available for the attribute '" + key.passphrase + "'. Please be explicit by using a name of the form attrname#1.");
                    } else if (values.size() == 1) {
                        answer = (String) values.elementAt(0);
                    }
                }
            }
        }
        return answer;
    }

    /**
     * Convenience method for getting attribute value of a hash based item.
     *
     * @param index the index of the attribute to get. This index is with respect to this item alone.
     * @return the value of the attribute with the given index, or null if the index is out of range.
     * @throws ODataException if this item is vector based or the attribute holds several values
     */
    public String getValue(int index) throws ODataException {
        // Out of range indexes answer null. A multi-valued attribute must be read with
        // getValue(int, int). Any value type other than String, Vector or null is an error.
        if (vectorBased) {
            throw new ODataException("rsbHashItem", "Using an index is not applicable for a hashtable based item.");
        } else {
            if ((index >= 0) && (index < hashStore.getValues().size())) {
                if (hashStore.getValueAt(index) instanceof Vector) {
                    throw new ODataException("rsb:item", "More than one value is available for the attribute at index '" + index + "'. Please be explicit by using the getAttr(index, arrayIndex) method.");
                } else if (hashStore.getValueAt(index) instanceof String) {
                    return (String) hashStore.getValueAt(index);
                } else if (hashStore.getValueAt(index) == null) {
                    return null;
                } else {
                    throw new ODataException("rsbgetAttrCount", "Object type returned by getValue is not supported:" + hashStore.getValueAt(index).getClass().getName());
                }
            } else {
                // --- attribute index out of range -> not found
                return null;
            }
        }
    }

    public String getValue(String key, int valueIndex) throws ODataException {
        return getValue(key, true, valueIndex);
    }

    /**
     * Callers count value positions from 1, so index 0 is rejected. The rest are shifted down by
     * one; for example, 2 reads the stored value at 1. On vector items only a plain name is
     * accepted here; the other key forms parsed by ItemUtils are rejected with an exception.
     */
    public String getValue(String key, boolean checkForkids, int index) throws ODataException {
        String answer = null;
        Object raw = null;
        if (index == 0) {
            throw new ODataException("rsb:item", "Attribute value index cannot be 0. Attribute value index start from 1.");
        }
        // Callers count value indexes from 1; the stores are 0-based.
        index--;

        if (vectorBased) {
            KeyInfo2 cname = ItemUtils.parseKey(key, vectorStore.isCaseSensitive());
            //--- can't address internal keys
            if (cname == null || cname.isPublic || cname.hasPrivate) {
                throw new ODataException("rsb:item", "Invalid attribute name: '" + key + "'.");
            }
            answer = (String) getRawValue(cname.format, checkForkids, index);
        } else {
            answer = (String) getRawValue(key, checkForkids, index);
        }
        return answer;
    }

    /**
     * Convenience method for getting a single value of a hash based item.
     *
     * @param index      outer index.
     * @param arrayIndex inner index
     * @return the value at the given position
     * @throws ODataException if an exception has occurred
     */
    public String getValue(int index, int arrayIndex) throws ODataException {
        if (vectorBased) {
            throw new ODataException("rsbHashItem", "Using an index is not applicable for a hashtable based item.");
        } else {
            return hashStore.getStringAt(index, arrayIndex);
        }
    }

    /**
     * Convenience method for counting attributes with a specified name.
     *
     * @param name of the attribute to count.
     * @return int the number of attributes that match the specified name
     * @throws ODataException if the name is not a valid attribute name.
     */
    public int countValues(String name) throws ODataException {
        return countValues(name, true);
    }

    /**
     * The kind of key is checked only for vector items. Hash items count the values found under
     * the name as given. When no values exist, the answer is 0.
     */
    public int countValues(String name, boolean checkForkids) throws ODataException {
        int answer = 0;
        Vector values = null;
        boolean iscasesensitive = false;
        if (vectorBased) {
            iscasesensitive = vectorStore.isCaseSensitive();
        } else {
            iscasesensitive = hashStore.isCaseSensitive();
        }
        if (vectorBased) {
            KeyInfo2 cname = ItemUtils.parseKey(name, iscasesensitive);
            //--- can't address internal keys
            if (cname == null || cname.hasPrivate) {
                throw new ODataException("rsb:item", "Invalid attribute name: '" + name + "'.");
            }
            values = getValues(cname.format, checkForkids);
            if (values != null) {
                if (cname.isPublic && cname.algorithm != -1)
                    answer = (values.size() >= cname.algorithm) ? 1 : 0;
                else
                    answer = values.size();
            }
        } else {
            values = getValues(name, checkForkids);
            if (values != null) {
                answer = values.size();
            }
        }
        return answer;
    }

    /**
     * Counts the values of the attribute at the given index of a hash based item.
     *
     * @param index outer index.
     * @return int the number of values of that attribute
     * @throws ODataException if an exception has occurred
     */
    public int countValues(int index) throws ODataException {
        // A Vector counts its elements, a String counts as 1, and null or an out of range index
        // counts as 0.
        if (vectorBased) {
            throw new ODataException("rsbHashItem", "Using an index is not applicable for a hashtable based item.");
        } else {
            if ((index >= 0) && (index < hashStore.getValues().size())) {
                if (hashStore.getValueAt(index) instanceof Vector) {
                    return ((Vector) hashStore.getValueAt(index)).size();
                } else if (hashStore.getValueAt(index) instanceof String) {
                    return 1;
                } else if (hashStore.getValueAt(index) == null) {
                    return 0;
                } else {
                    throw new ODataException("rsbgetAttrCount", "Object type returned by getValue is not supported:" + hashStore.getValueAt(index).getClass().getName());
                }
            } else {
                // --- attribute index out of range -> not found
                return 0;
            }
        }
    }

    /**
     * Reads the first stored value, index 0, and turns any ODataException into null.
     */
    public String getFirstValue(String name, boolean checkForkids) {
        String answer = null;
        try
        {
            answer = (String)getRawValue(name, checkForkids, 0);
        }
        catch (ODataException ode)
        {
        }
        return answer;
    }

    /**
     * Works the same way as getRawValue: own store first, then the first child whose lookup is not
     * null. The resolving guard ends cycles, and a re-entered item answers null.
     */
    public Vector getValues(String name, boolean checkForKids) {
        Vector answer = null;
        if (!resolving) {
            resolving = true;
            try {
                if (vectorBased) {
                    answer = vectorStore.getValuesByName(name);
                } else {
                    answer = hashStore.getValuesByName(name);
                }
                if ((answer == null) && checkForKids) {
                    if (children != null) {
                        for (int i = 0; i < children.size(); i++) {
                            answer = ((AttributeItem) children.get(i)).getValues(name, checkForKids);
                            if (answer != null) {
                                break;
                            }
                        }
                    }
                }
            } finally {
                resolving = false;
            }
        }
        return answer;
    }

    /**
     * Searches this item's store first, then the children in list order, and returns the first
     * non-null result. The resolving flag makes a nested call on this same item return null
     * instead of recursing, so a cycle of children ends rather than looping forever. The flag is
     * cleared in finally so that an exception does not leave the item locked.
     */
    public Object getRawValue(String name, boolean checkForKids, int index) throws ODataException {
        Object answer = null;
        if (!resolving) {
            resolving = true;
            try {
                if (vectorBased) {
                    answer = vectorStore.getIndexedValue(name, index);
                } else {
                    answer = hashStore.getIndexedValue(name, index);
                }
                if ((answer == null) && checkForKids) {
                    if (children != null) {
                        for (int i = 0; i < children.size(); i++) {
                            answer = ((AttributeItem) children.get(i)).getRawValue(name, checkForKids, index);
                            if (answer != null) {
                                break;
                            }
                        }
                    }
                }
            } finally {
                resolving = false;
            }
        }
        return answer;
    }

    /**
     * returns the list of children AttributeItem related to this item.
     *
     * @return the list of children. Never returns null.
     */
    public ArrayList getChildren() {
        // Creates the list on first use and returns the live list, so changes made by the caller
        // change this item's children.
        if (children == null) {
            children = new ArrayList();
        }
        return children;
    }

    /**
     * Returns all name matching the argument. Each name is unique.
     *
     * @param name the name to search for.
     * @return A Vector of Strings matching the parameter <code>name</code>
     */
    public Vector matchNames(String name) {
        return matchNames(name, true);
    }

    /**
     * Collects into the shared matches map. Because names are map keys, a name found in several
     * items is counted once. The resolving guard stops the walk when a child chain leads back to
     * this item.
     */
    private void collectMatches(KeyInfo2 info, HashMap matches, boolean checkForkids) {
        if (!resolving) {
            resolving = true;
            try {
                if (vectorBased) {
                    vectorStore.addMatchingNames(info, matches, checkForkids);
                } else {
                    hashStore.addMatchingNames(info, matches, checkForkids);
                }
                if (checkForkids && (children != null)) {
                    for (int i = 0; i < children.size(); i++) {
                        ((AttributeItem) children.get(i)).collectMatches(info, matches, checkForkids);
                    }
                }
            } finally {
                resolving = false;
            }
        }
    }

    /**
     * Returns all name matching the argument. Each name is unique.
     *
     * @param name         the name to search for.
     * @param checkForkids Set it to true if the children items must be checked as well. Set to false if only this item must be checked.
     * @return A Vector of Strings matching the parameter <code>name</code>
     */
    public Vector matchNames(String name, boolean checkForkids) {
        // A null name is treated as "*:*", so every name is matched. A name ItemUtils cannot parse
        // matches nothing and gives an empty vector, never null.
        if (name == null) {
            name = "*:*";
        }
        Vector result = null;
        boolean iscasesensitive = false;
        KeyInfo2 keyInfo = null;
        HashMap map = new java.util.LinkedHashMap();
        if (vectorBased) {
            iscasesensitive = vectorStore.isCaseSensitive();
        } else {
            iscasesensitive = hashStore.isCaseSensitive();
        }
        keyInfo = ItemUtils.parseKey(name, iscasesensitive);
        if (keyInfo == null) {
            // No match if these are requested
            return new Vector();
        }
        collectMatches(keyInfo, map, checkForkids);
        result = new Vector();
        Enumeration keys = ItemUtils.keys(map);
        while (keys.hasMoreElements()) {
            result.add(keys.nextElement());
        }
        return result;
    }

    /**
     * The store is asked to check for an existing value. Failures are reported as false and not
     * thrown.
     */
    public boolean trySetValue(String name, String value) {
        try {
            return storeValue(name, value, -1, true);
        } catch (ODataException rsbe) {
            return false;
        }
    }

    public void addAttribute(String name, String value) throws ODataException {
        storeValue(name, value, -1, false);
    }

    public void addAttribute(String name, String value, int i) throws ODataException {
        storeValue(name, value, i, false);
    }

    public void setAttributeValues(String name, Vector values) throws ODataException {
        if (vectorBased) {
            KeyInfo2 cname = ItemUtils.parseKey(name, vectorStore.isCaseSensitive());
            //--- can't address internal keys
            if (cname == null || cname.isPublic || cname.hasPrivate) {
                throw new ODataException("rsb:item", "Invalid attribute name: '" + name + "'.");
            }
            // Vector items are stored under a field taken from the parsed key, not under the raw
            // name.
            putValues(cname.format, values);
        } else {
            putValues(name, values);
        }
    }

    /**
     * The index i is passed only to hash based stores. Vector stores ignore it.
     */
    private boolean storeValue(String name, String value, int i, boolean checkExisting) throws ODataException {
        boolean answer = false;
        if (vectorBased) {
            answer = vectorStore.storeValue(name, value, checkExisting);
        } else {
            answer = hashStore.addValueAtIndex(name, value, i, checkExisting);
        }
        return answer;
    }

    /**
     * Sets the value at the given index of a hash based item.
     *
     * @param i   the index of the attribute
     * @param obj the value to set in this item.
     * @throws ODataException if this item is vector based or the attribute holds several values
     */
    public void setValueAt(int i, String obj) throws ODataException {
        if (vectorBased) {
            throw new ODataException("rsbHashItem", "Using an index is not applicable for a hashtable based item.");
        } else {
            if (hashStore.getValueAt(i) instanceof Vector) {
                throw new ODataException("rsb:item", "More than one value is available for the attribute at index '" + i + "'. Please be explicit by using the getAttr(index, arrayIndex, aval) method.");
            } else {
                hashStore.setStringAt(obj, i);
            }
        }
    }

    /**
     * Puts an attribute value into this item.
     *
     * @param name the name of the selected attribute.
     * @param aval the attribute's value
     */
    public void putAttribute(String name, String aval) {
        // Hash stores get index -1 here.
        if (vectorBased)
            vectorStore.putValue(name, aval);
        else {
            hashStore.addValueAt(name, aval, -1);
        }
    }

    /**
     * Puts an attribute value; only has an effect on vector based items.
     */
    public void updateAttribute(String name, String aval) {
        // On hash based items this call does nothing.
        if (vectorBased)
            vectorStore.putValue(name, aval);
        return;
    }

    public void putValues(String name, Vector values) {
        if (vectorBased) {
            vectorStore.putValues(name, values);
        } else {
            hashStore.putValues(name, values);
        }
    }

    @Override
    public String toString() {
        if (vectorBased) {
            return vectorStore.toString();
        }
        return hashStore.toString();
    }

    /**
     * Switching the kind throws away the current store and all its values, and the new store is
     * never case sensitive. Asking for the kind already in use changes nothing.
     */
    public void setHashBased(boolean useHash) {
        if (vectorBased != !useHash) {
            vectorBased = !useHash;
            if (vectorBased) {
                vectorStore = new VectorStore(false);
                hashStore = null;
            } else {
                vectorStore = null;
                hashStore = new RsbItem(false);
            }
        }
    }

    // The methods for RsbItem
    public HashMap getKeyMap() throws ODataException {
        if (vectorBased) {
            throw new ODataException("rsbHashItem", "Getting key index is not applicable for a hashtable based item.");
        }
        return hashStore.getNameToIndex();
    }

    public void setKeyMap(HashMap keyToIndex) throws ODataException {
        if (vectorBased) {
            throw new ODataException("rsbHashItem", "Setting key index is not applicable for a hashtable based item.");
        }
        hashStore.setNameToIndex(keyToIndex);
    }

    public boolean isHashBased() {
        return !vectorBased;
    }

    public Vector getHashValues() throws ODataException {
        if (vectorBased) {
            throw new ODataException("rsbHashItem", "Getting values is not applicable for a hashtable based item.");
        }
        return hashStore.getValues();
    }

    public void setHashValues(Vector values) throws ODataException {
        if (vectorBased) {
            throw new ODataException("rsbHashItem", "Setting values is not applicable for a hashtable based item.");
        }
        hashStore.setValues(values);
    }

    public boolean isVectorBased() {
        return this.vectorBased;
    }

    //--------------------------------------------------------------------------
    // Utility methods for handling extra attributes
    //--------------------------------------------------------------------------
    public String getAttribute(String rawName) {
        String name = null;
        // The lookup uses the normalized name, matching how putExtraAttribute stores it.
        if ((name = ItemUtils.normalizeName(rawName)) == null) {
            return null;
        }
        if (attributeMap == null) {
            return null;
        } else {
            return (String) attributeMap.get(name);
        }
    }

    public HashMap getAttributeMap() {
        if (attributeMap == null)
            attributeMap = new HashMap();
        return attributeMap;
    }

    public void putExtraAttribute(String rawName, String rawValue) {
        String name = null;
        // Empty names or values, and names that normalizeName rejects, are ignored without error.
        // Names are stored in normalized form.
        if (ItemUtils.isEmpty(rawName) || ItemUtils.isEmpty(rawValue) || ((name = ItemUtils.normalizeName(rawName)) == null)) {
            return;
        }
        if (attributeMap == null) {
            attributeMap = new HashMap();
        }
        attributeMap.put(name, rawValue);
    }

    public void removeAttribute(String rawName, String rawValue) throws ODataException {
        String name = null;
        // The entry is removed only when the stored value equals rawValue. A different value
        // leaves it in place.
        if ((attributeMap == null) || ItemUtils.isEmpty(rawName) || ItemUtils.isEmpty(rawValue) || ((name = ItemUtils.normalizeName(rawName)) == null)) {
            return;
        }
        String oldValue = (String) attributeMap.get(name);
        if ((oldValue != null) && oldValue.equals(rawValue)) {
            attributeMap.remove(name);
        }
    }

    /**
     * Makes value the only value of the attribute.
     */
    public void setValue(String name, String value) {
        putAttribute(name, value);
    }

    /**
     * Adds a value to the attribute.
     */
    public void addValue(String name, String value) throws ODataException {
        setAttribute(name, value);
    }

    /**
     * Clears the values of the attributes matching the pattern ("*" for all of them).
     */
    public void clear(String pattern) throws ODataException {
        restrictTo(pattern);
    }

    /**
     * Takes the attributes of the source, replacing the values of those this item already has.
     */
    public void copyAttributes(AttributeItem source, boolean copyChildren) throws ODataException {
        mergeFrom(source, copyChildren);
    }

    public void addAll(AttributeItem source) throws ODataException {
        mergeFrom(source, false);
    }

    /**
     * A copy of the source with its own store, so later changes of either do not show in the
     * other.
     */
    public static AttributeItem copy(AttributeItem source, boolean copyChildren) throws ODataException {
        return deepCopy(source, copyChildren);
    }

    /**
     * The item holding the attributes whose names match the pattern.
     */
    public AttributeItem select(String pattern, boolean checkForKids) throws ODataException {
        return subset(pattern, checkForKids);
    }

    /**
     * The names of this item's attributes matching the pattern, under any scope when the pattern
     * has none.
     */
    public Vector getChildNames(String pattern) {
        if (pattern == null)
            pattern = "*";
        return matchNames(pattern.indexOf(':') < 0 ? "*:" + pattern : pattern, false);
    }

    /**
     * The uri the item declares for the namespace prefix (an extra attribute of the item), or
     * null.
     */
    public String getNamespaceUri(String prefix) {
        return getAttribute(prefix);
    }
}
