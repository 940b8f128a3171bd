package LorbeVel;

class IntStack {

	private int[] items;
	private int max;
	private int top;

	public IntStack() {
		this.items = new int[16];
		this.max = 16;
		this.top = 0;
	}

	public void clear() {
		this.top = 0;
	}

	public void push(int value) {
		this.items[this.top++] = value;
		// Doubles capacity as soon as the array fills, so the next push never overflows.
		if (this.top == this.max) {
			this.max *= 2;
			int[] tmp = new int[this.max];
			System.arraycopy(this.items, 0, tmp, 0, this.top);
			this.items = tmp;
		}
	}

	/**
	 * Caller must ensure size() > 0.
	 */
	public int pop() {
		return this.items[--this.top];
	}

	public int peek() {
		return this.items[this.top - 1];
	}

	public int size() {
		return this.top;
	}

}
