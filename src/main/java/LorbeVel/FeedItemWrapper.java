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

    @Override
    public void setAttribute(String name, String value) throws ODataException {
        if (this.writable == false) {
            throw new ReadOnlyItemException();
        } else if ((this.prefix != null) && (name.indexOf(':') == -1)) {
            name = this.prefixValue + name;
        }

        this.item.setAttribute(name, value);
    }

    @Override
    public void setAttributeValues(String string, Vector vector) throws ODataException {
        if (this.writable == false) {
            throw new ReadOnlyItemException();
        } else {
            String name = string;

            if ((this.prefix != null) && (name.indexOf(":") == -1)) {
                name = this.prefixValue + name;
            }

            this.item.setAttributeValues(name, vector);
        }
    }

    @Override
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

            // Compares the source item with its own wrapper, which report the same flag, so this
            // check does not reject items.
            if (item.isHashBased() ^ source.isHashBased()) {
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

    @Override
    public int getKeyIndex(String name) throws ODataException {
        return this.item.getKeyIndex(name);
    }

    @Override
    public String getValue(String name) throws ODataException {
        String value;
        value = this.item.getValue(name, this.readAll);
        return value;
    }

    @Override
    public String getValue(String name, int index) throws ODataException {
        String value;
        // Callers pass a 0-based index, while the item expects a 1-based position.
        int position = index + 1;

        value = this.item.getValue(name, this.readAll, position);
        return value;
    }

    @Override
    public String getValue(int index) throws ODataException {
        return this.item.getValue(index);
    }

    @Override
    public String getValue(int hashIndex, int keyIndex) throws ODataException {
        return this.item.getValue(hashIndex, keyIndex);
    }

    @Override
    public int countValues(String name) throws ODataException {
        return this.item.countValues(name, this.readAll);
    }

    @Override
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

    @Override
    public String[] getNames(String name) {
        Vector names = this.item.matchNames(name, this.readAll);
        String[] s = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            s[i] = (String) names.elementAt(i);
        }
        return s;
    }

    @Override
    public void addAttribute(String name, String value) throws ODataException {
        if (writable == false) {
            throw new ReadOnlyItemException();
        }

        if ((this.prefix != null) && (name.indexOf(':') == -1)) {
            name = this.prefixValue + name;
        }

        item.addAttribute(name, value);
    }

    @Override
    public void addAttribute(String s, String s1, int i) throws ODataException {
        if (this.writable == false) {
            throw new ReadOnlyItemException();
        } else {
            String name = s;
            if ((this.prefix != null) && (s.indexOf(':') == -1)) {
                name = this.prefixValue + s;
            }

            if (item.isHashBased()) {
                item.addAttribute(name, s1, i);
            } else {
                // List-based items encode the index in the name as "name#n" with n 1-based, e.g.
                // i=0 gives "name#1".
                item.addAttribute(name + "#" + (i + 1), s1);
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

    @Override
    public void setHashBased(boolean flag) {
        item.setHashBased(flag);
    }

    @Override
    public boolean isHashBased() {
        return item.isHashBased();
    }

    @Override
    public HashMap getKeyMap() throws ODataException {
        return item.getKeyMap();
    }

    @Override
    public void setKeyMap(HashMap keyMap) throws ODataException {
        item.setKeyMap(keyMap);
    }

    @Override
    public Vector getHashValues() throws ODataException {
        return item.getHashValues();
    }

    @Override
    public void setHashValues(Vector values) throws ODataException {
        this.item.setHashValues(values);
    }

}
