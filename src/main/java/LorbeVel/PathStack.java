package LorbeVel;

/**
 * A stack of element names used to build paths such as "/a/[2]/b", where an empty name shows as
 * its one-based sibling count.
 */
class PathStack {
    private String[] names = new String[16];
    private int[] indexes = new int[16];
    private int[] counts = new int[16];
    private int capacity = 16;
    private int depth = 0;
    private int flags = 0;

    public void push(String name) {
        String[] newNames;
        int[] newIndexes;
        // Capacity doubles when full, so 16 grows to 32 and the three arrays are copied together.
        if (this.depth == this.capacity) {
            this.capacity *= 2;
            newNames = new String[this.capacity];
            System.arraycopy(this.names, 0, newNames, 0, this.depth);
            this.names = newNames;
            newIndexes = new int[this.capacity];
            System.arraycopy(this.indexes, 0, newIndexes, 0, this.depth);
            this.indexes = newIndexes;
            newIndexes = new int[this.capacity];
            System.arraycopy(this.counts, 0, newIndexes, 0, this.depth);
            this.counts = newIndexes;
        }
        // counts[d] is the number of pushes at depth d since that level was last reset, which
        // gives array item positions.
        ++this.counts[this.depth];
        this.names[this.depth] = name;
        this.indexes[this.depth] = 0;
        ++this.depth;
    }

    public void pop() {
        // Reset the child counter of the level being left.
        if (this.depth < this.capacity) {
            this.counts[this.depth] = 0;
        }
        --this.depth;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return this.flags;
    }

    public String peek() {
        return this.names[this.depth - 1];
    }

    public String nameAt(int index) {
        return this.names[index];
    }

    public void setIndex(int index) {
        this.indexes[this.depth - 1] = index;
    }

    public int indexAt(int index) {
        return this.indexes[index];
    }

    public void increment() {
        this.indexes[this.depth - 1] = this.indexes[this.depth - 1] + 1;
    }

    public int size() {
        return this.depth;
    }

    public String toPath() {
        String path = "";
        for (int i = 0; i < this.depth; ++i) {
            if (this.names[i].length() > 0) {
                path = path + "/" + this.names[i];
                continue;
            }
            path = path + "/[" + this.counts[i] + "]";
        }
        return path;
    }
}
