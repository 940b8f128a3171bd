package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Exposes an AttributeItem as Parameters. Writes throw ReadOnlyItemException unless writable is
 * set.
 */
public class FeedItemWrapper implements ConnectionProperties {

    private String prefix = null;
    private String prefixValue = null;

    private AttributeItem item;
    private boolean writable = false;
    private boolean readAll = true;

    public FeedItemWrapper(AttributeItem item) {
        this.item = item;
    }

    public FeedItemWrapper(AttributeItem item, boolean writable) {
        this.item = item;
        this.writable = writable;
    }

    public void setReadAll(boolean allRead) {
        this.readAll = allRead;
    }

    public void setAttribute(String name, String value) throws ODataException {
        if (this.writable == false) {
            throw new ReadOnlyItemException();
        } else if ((this.prefix != null) && (name.indexOf(':') == -1)) {
            name = this.prefixValue + name;
        }

        this.item.setAttribute(name, value);
    }

    public void setAttributeValues(String localName, Vector values) throws ODataException {
        if (this.writable == false) {
            throw new ReadOnlyItemException();
        } else {
            String name = localName;

            if ((this.prefix != null) && (name.indexOf(":") == -1)) {
                name = this.prefixValue + name;
            }

            this.item.setAttributeValues(name, values);
        }
    }

    public void restrictTo(String name) throws ODataException {
        if (writable == false) {
            throw new ReadOnlyItemException();
        }
        item.restrictTo(name);
    }

    @Override
    public void copyFrom(Parameters source) throws ODataException {
        if (writable == false) {
            throw new ReadOnlyItemException();
        }

        if (source instanceof FeedItemWrapper) {
            FeedItemWrapper item2 = (FeedItemWrapper) source;
            AttributeItem item = item2.getItem();

            // Rejects copying between a hash-based item and a list-based one.
            if (item.isHashBased() ^ this.item.isHashBased()) {
                throw new ODataException("rsb:item", "You can only copy from similar items.");
            }

            if (item.isHashBased()) {
                // Hash-based copy shares the key map and value vectors and appends children; it
                // copies no values.
                this.item.setKeyMap(item.getKeyMap());
                this.item.setHashValues(item.getHashValues());

                ArrayList al1 = this.item.getChildren();
                ArrayList al = item.getChildren();
                // Skips appending when both lists are the same object, which would otherwise grow
                // the list while iterating it.
                if (al1 != al) {
                    for (int i = 0; i < al.size(); i++) {
                        al1.add(al.get(i));
                    }
                }
            } else {
                this.item.mergeFrom(item, true);
            }
        } else {
            throw new ODataException("rsb:item", "The item specified to copy the values from is not an RSSBus item.");
        }
    }

    public int getKeyIndex(String name) throws ODataException {
        return this.item.getKeyIndex(name);
    }

    @Override
    public String getValue(String name) throws ODataException {
        return this.item.getValue(name, this.readAll);
    }

    @Override
    public String getValue(String name, int index) throws ODataException {
        // Callers pass a 0-based index, while the item expects a 1-based position.
        int position = index + 1;

        return this.item.getValue(name, this.readAll, position);
    }

    public String getValue(int index) throws ODataException {
        return this.item.getValue(index);
    }

    public String getValue(int hashIndex, int keyIndex) throws ODataException {
        return this.item.getValue(hashIndex, keyIndex);
    }

    public int countValues(String name) throws ODataException {
        return this.item.countValues(name, this.readAll);
    }

    public int countValues(int index) throws ODataException {
        return this.item.countValues(index);
    }

    public AttributeItem getItem() {
        return this.item;
    }

    public boolean isWritable() {
        return this.writable;
    }

    @Override
    public String[] getNames() {
        return this.getNames(null);
    }

    public String[] getNames(String name) {
        Vector names = this.item.matchNames(name, this.readAll);
        String[] s = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            s[i] = (String) names.elementAt(i);
        }
        return s;
    }

    public void addAttribute(String name, String value) throws ODataException {
        if (writable == false) {
            throw new ReadOnlyItemException();
        }

        if ((this.prefix != null) && (name.indexOf(':') == -1)) {
            name = this.prefixValue + name;
        }

        item.addAttribute(name, value);
    }

    public void addAttribute(String localName, String value, int i) throws ODataException {
        if (this.writable == false) {
            throw new ReadOnlyItemException();
        } else {
            String name = localName;
            if ((this.prefix != null) && (localName.indexOf(':') == -1)) {
                name = this.prefixValue + localName;
            }

            if (item.isHashBased()) {
                item.addAttribute(name, value, i);
            } else {
                // List-based items encode the index in the name as "name#n" with n 1-based, e.g.
                // i=0 gives "name#1".
                item.addAttribute(name + "#" + (i + 1), value);
            }
        }
    }

    @Override
    public void setValueAt(int index, String value) throws ODataException {
        if (writable == false) {
            throw new ReadOnlyItemException();
        }
        item.setValueAt(index, value);
    }

    public void setPrefix(String tablePrefix) {
        // A null prefix leaves any earlier prefix in place.
        if (tablePrefix != null) {
            prefix = tablePrefix;
            prefixValue = prefix + ":";
        }
    }

    public void setWritable(boolean flag) {
        this.writable = flag;
    }

    @Override
    public String toString() {
        // Builds an HTML table of every value. Names with several values get "#n" suffixes, and
        // names that fail to read are skipped.
        String s = "<table>";
        String[] names = this.getNames();
        for (int j = 0; j < names.length; j++) {
            try {
                int count = this.countValues(names[j]);
                for (int i = 0; i < count; i++) {
                    String name = names[j];
                    if (count > 1) {
                        name += "#" + (i + 1);
                    }
                    String value = this.getValue(names[j], i);
                    s += "<tr>";
                    s += "<td>" + name + "</td>";
                    s += "<td>" + value + "</td>";
                    s += "</tr>";
                }
            } catch (Exception ex) {
            }
        }
        s += "</table>";
        return s;
    }

    public void setHashBased(boolean flag) {
        item.setHashBased(flag);
    }

    public boolean isHashBased() {
        return item.isHashBased();
    }

    public HashMap getKeyMap() throws ODataException {
        return item.getKeyMap();
    }

    public void setKeyMap(HashMap keyMap) throws ODataException {
        item.setKeyMap(keyMap);
    }

    public Vector getHashValues() throws ODataException {
        return item.getHashValues();
    }

    public void setHashValues(Vector values) throws ODataException {
        this.item.setHashValues(values);
    }

    // The Parameters names of the members above.

    @Override
    public String getString(String name) throws ODataException {
        return getValue(name);
    }

    @Override
    public String getString(String name, int index) throws ODataException {
        return getValue(name, index);
    }

    @Override
    public int getInt(String name) throws ODataException {
        return getKeyIndex(name);
    }

    @Override
    public String[] getValues(String name) {
        Vector values = this.item.getValues(name, this.readAll);
        return values == null ? null : (String[]) values.toArray(new String[values.size()]);
    }

    @Override
    public void setValue(String name, String value) throws ODataException {
        // Replaces the values the name has (setAttribute adds one).
        if (this.writable == false) {
            throw new ReadOnlyItemException();
        } else if ((this.prefix != null) && (name.indexOf(':') == -1)) {
            name = this.prefixValue + name;
        }
        this.item.putAttribute(name, value);
    }

    @Override
    public void setValueAt(String name, String value, int index) throws ODataException {
        addAttribute(name, value, index);
    }

    @Override
    public void remove(String name) throws ODataException {
        restrictTo(name);
    }

    @Override
    public void setReadOnly(boolean flag) {
        setHashBased(flag);
    }

    @Override
    public boolean isReadOnly() {
        return isHashBased();
    }

    /** A hash based item's key map; for a vector based one, each name mapped to its place in getNames. */
    @Override
    public HashMap getMap() throws ODataException {
        if (isHashBased())
            return getKeyMap();
        HashMap map = new HashMap();
        String[] names = getNames();
        for (int i = 0; i < names.length; i++)
            map.put(names[i], i);
        return map;
    }

    /** Only a hash based item has a key map (getMap); a vector based one lists its names. */
    @Override
    public boolean hasMap() {
        return isHashBased();
    }

    @Override
    public void setMap(HashMap keyMap) throws ODataException {
        setKeyMap(keyMap);
    }

    @Override
    public void setPath(String path) {
        item.name = path;
    }

    @Override
    public Vector getVector() throws ODataException {
        return getHashValues();
    }

    @Override
    public void setVector(Vector values) throws ODataException {
        setHashValues(values);
    }

    @Override
    public int count(String name) throws ODataException {
        return countValues(name);
    }

    @Override
    public void putValue(String name, String value) throws ODataException {
        addAttribute(name, value);
    }

    @Override
    public void setValues(String name, Vector values) throws ODataException {
        setAttributeValues(name, values);
    }

    @Override
    public String getValueAt(int index) throws ODataException {
        return getValue(index);
    }

    @Override
    public String getValueAt(int hashIndex, int keyIndex) throws ODataException {
        return getValue(hashIndex, keyIndex);
    }

    @Override
    public int getCountAt(int index) throws ODataException {
        return countValues(index);
    }

}
