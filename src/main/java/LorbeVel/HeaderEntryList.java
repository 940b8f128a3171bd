package LorbeVel;

import java.util.Vector;

/**
 * A Vector that keeps its items in step with the "entry" children of header. Each index i maps to
 * child index firstEntryIndex()+i.
 */
class HeaderEntryList extends Vector implements Cloneable {
    TreeNode2 header;

    HeaderEntryList(TreeNode2 treenode2) {
        header = treenode2;
    }

    // Position of the first "entry" child, or 0 when there is none.
    private int firstEntryIndex() {
        int i = 0;
        int j = header.getChildCount();
        for (; i < j && !header.getChildAt(i).getName().equals("entry"); i++)
            ;
        // Also returns 0 when there are no children.
        return i != j ? i : 0;
    }

    @Override
    public void add(int i, Object obj) {
        int j = firstEntryIndex();
        header.insertChildAt(((TreeEntry) obj).getParent(), j + i);
        super.add(i, obj);
    }

    @Override
    public boolean add(Object obj) {
        header.appendChild(((TreeEntry) obj).getParent());
        return super.add(obj);
    }

    @Override
    public void clear() {
        for (; header.findChild("entry") != null; header.removeNode(header.findChild("entry")))
            ;
        super.clear();
    }

    @Override
    public boolean remove(Object obj) {
        header.removeNode(((TreeEntry) obj).getParent());
        return super.remove(obj);
    }

    @Override
    public Object remove(int i) {
        int j = firstEntryIndex();
        header.removeChildAt(j + i);
        return super.remove(i);
    }

    @Override
    public Object set(int i, Object obj) {
        // Implemented as remove followed by add, so the tree child is replaced at the same
        // position.
        Object previous = remove(i);
        add(i, obj);
        return previous;
    }
}
