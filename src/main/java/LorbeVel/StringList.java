package LorbeVel;

import java.util.Vector;

public class StringList
{
    private Vector items;
    
    public StringList() {
        this.items = new Vector();
    }
    
    /**
     * Out-of-range indexes and null items both read as "", never as null.
     */
    public String get(final int n) {
        if (n >= 0 && n < this.items.size()) {
            if (this.items.elementAt(n) == null) {
                return "";
            }
            return this.items.elementAt(n).toString();
        }
        else {
            return "";
        }
    }
    
    public int add(final String s) {
        this.items.addElement(s);
        // This always returns 0, not the new index.
        return 0;
    }
    
    public int size() {
        return this.items.size();
    }
    
    public void clear() {
        this.items.setSize(0);
    }

    /** Makes the list n items long: items past n are dropped, new ones read as "". */
    public void setSize(final int n) {
        this.items.setSize(Math.max(0, n));
    }

    public void set(final int n, final String s) {
        this.items.setElementAt(s, n);
    }
    
    /**
     * Any missing or non-numeric item reads as 0.
     */
    public int getInt(final int n) {
        int value = 0;
        try {
            value = Integer.parseInt(this.get(n));
        }
        catch (Exception ex) {
            value = 0;
        }
        return value;
    }
}
