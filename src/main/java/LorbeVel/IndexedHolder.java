package LorbeVel;

/**
 * Holder created with a fixed kind of 7.
 */
public class IndexedHolder extends HolderBase {
    public IndexedHolder(Object row, Object value) {
        super(row, value, 7);
    }

    public void setIndex(int index) {
        updateIndex(index);
    }
}
