package LorbeVel;

class IntStack3 {
    private int[] values = new int[16];
    private int capacity = 16;
    private int size = 0;

    public void clear() {
        this.size = 0;
    }

    public void push(int i) {
        int[] array = this.values;
        int index = this.size;
        this.size = index + 1;
        array[index] = i;
        // The array grows right after a push fills it, so the next push always has room. For
        // example, the 16th push doubles the capacity to 32.
        if (this.size == this.capacity) {
            int newCapacity = this.capacity * 2;
            this.capacity = newCapacity;
            int[] grown = new int[newCapacity];
            System.arraycopy(this.values, 0, grown, 0, this.size);
            this.values = grown;
        }
    }

    /**
     * There is no empty check: pop or peek on an empty stack throws
     * ArrayIndexOutOfBoundsException.
     */
    public int pop() {
        int[] array = this.values;
        int index = this.size - 1;
        this.size = index;
        return array[index];
    }

    public int peek() {
        return this.values[this.size - 1];
    }

    public int depth() {
        return this.size;
    }
}
