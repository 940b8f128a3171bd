package LorbeVel;

import java.util.Vector;

/**
 * An ordered list of entry specs plus listeners that get render callbacks. The kind is fixed at 1.
 */
public class DataSection extends ElementTableImpl
{
    private String text;
    private Vector entries;
    private Vector listeners;
    
    public DataSection() {
        this.text = "";
        this.entries = new Vector();
        this.listeners = new Vector();
        super.setKind(1);
    }
    
    public void reset() {
        super.setKind(1);
        this.text = "";
        this.entries.clear();
        this.listeners.clear();
    }
    
    @Override
    public String getName() {
        // An empty text falls back to the default name.
        return (this.text.length() > 0) ? this.text : this.getDefaultName();
    }
    
    public void setText(final String text) {
        this.text = text;
    }
    
    public int getEntryCount() {
        return this.entries.size();
    }

    public int size() {
        return getEntryCount();
    }
    
    public AbstractDataSpec getEntry(final int n) {
        // A negative index is not guarded and will throw.
        if (n < this.entries.size()) {
            return (AbstractDataSpec)this.entries.get(n);
        }
        return null;
    }
    
    public ExprList getRecord(final int n) {
        // The cast fails when the entry is not an ExprList, such as entries from addSized.
        return (ExprList)this.getEntry(n);
    }
    
    /**
     * Makes this definition part of the transaction set's schema, unless the set is null or
     * already holds a definition with this tag.
     */
    public void attachTo(final TransactionSet set) {
        if (set != null && set.getSection(this.getDisplayText()) == null) {
            set.addChild(this);
        }
    }
    
    /**
     * Reports a segment whose definition is marked as not used.
     */
    public void validate(final Segment segment, final int occurrence, final String tag, final int position, final int start, final int end, final ValidationReporter events) {
        if (events != null && this.isNotUsed()) {
            events.report(2, "Segment " + tag + " is not used in this position.", occurrence, tag, "000", "2", "", position, start, end);
        }
    }
    
    public void addEntry(final AbstractDataSpec obj) {
        this.entries.add(obj);
    }
    
    public void addSized(final String s, final int n, final int n2, final int n3) {
        this.addSizedFlagged(s, n, n2, n3, false);
    }
    
    public void addSizedFlagged(final String s, final int n, final int n2, final int n3, final boolean b) {
        this.addSizedFlaggedNamed(s, n, n2, n3, b, "");
    }
    
    public void addSizedFlaggedNamed(final String s, final int n, final int n2, final int n3, final boolean b, final String s2) {
        final ElementDefinition elementDefinition = new ElementDefinition();
        elementDefinition.setName(s);
        elementDefinition.setDataType(n);
        elementDefinition.setSize(n2);
        elementDefinition.setScale(n3);
        elementDefinition.setComment(s2);
        // Options are set to 0 only when the flag is true; otherwise the element keeps its
        // default.
        if (b) {
            elementDefinition.setOptions(0);
        }
        this.addEntry(elementDefinition);
    }
    
    public void addFlagged(final String s, final boolean b) {
        this.addFlaggedNamed(s, b, "");
    }
    
    public void addFlaggedNamed(final String s, final boolean b, final String s2) {
        final ExprList exprList = new ExprList();
        exprList.setName(s);
        exprList.setComment(s2);
        if (b) {
            exprList.setOptions(0);
        }
        this.addEntry(exprList);
    }
    
    /**
     * This sums each entry's getCategory value, not a byte size.
     */
    public int getTotalSize() {
        int n = 0;
        for (int i = 0; i < this.entries.size(); ++i) {
            n += ((AbstractDataSpec)this.entries.get(i)).getCategory();
        }
        return n;
    }
    
    /**
     * Every listener gets the same arguments in registration order. The listener list is only ever
     * cleared here, never filled.
     */
    public void renderAll(final FeatureChecker featureChecker, final int i, final String s, final int n, final int n2, final int n3, final RenderContext renderContext) {
        for (int k = 0; k < this.listeners.size(); ++k) {
            ((SectionListener)this.listeners.get(k)).render(featureChecker, i, s, n, n2, n3, renderContext);
        }
    }
}
