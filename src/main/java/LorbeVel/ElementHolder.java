package LorbeVel;

import java.util.Vector;

public class ElementHolder {
    public String name;
    public Vector<AssociationEnd> ends;
    public ParseState3 state;

    public ElementHolder() {
        this.name = "";
        // An initial capacity of 2 is enough for the usual pair of ends.
        this.ends = new Vector<AssociationEnd>(2);
        this.state = null;
        // Created last so that it gets the fully initialised holder.
        this.state = new ParseState3(this);
    }
}
