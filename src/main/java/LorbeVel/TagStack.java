package LorbeVel;

class TagStack {
    /**
     * Parallel arrays: capacity is their length and depth the count in use.
     */
    private String[] names = new String[16];
    private int[] values = new int[16];
    
    private int capacity = 16;
    private int depth = 0;
    private int level = 0;
    
    public TagStack() {
    }
    
    public void push(String name) {
        // Grows by doubling, 16 to 32 to 64, copying only the entries in use.
        if (depth == capacity) {
            capacity *= 2;
            
            String[] newNames = new String[capacity];
            System.arraycopy(names, 0, newNames, 0, depth);
            names = newNames;
            
            int[] newValues = new int[capacity];
            System.arraycopy(values, 0, newValues, 0, depth);
            values = newValues;
        }
        
        names[depth] = name;
        values[depth] = 0;
        depth++;
    }
    
    public void pop() {
        // There are no bound checks, so callers must not pop, peek or update an empty stack.
        depth--;
    }
    
    public void setLevel(int value) {
    	level = value;
    }
    
    public String peek() {
        return names[depth - 1];
    }
    
    public void setTopValue(int value) {
        values[depth - 1] = value;
    }
        
    public void incrementTop() {
        values[depth - 1]++;
    }

    public int getDepth() {
        return depth;
    }
    
}
