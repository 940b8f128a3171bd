package LorbeVel;

/**
 * A growable stack of ints. Capacity doubles when full, for example 64 then 128 then 256.
 */
public class IntStack2 {
	private int[] items;
	private int capacity;
	private int size;

	public IntStack2 () {
		this (64);
	}

	public IntStack2 (
		int capacity) {
		this.items = new int[capacity];
		this.capacity = capacity;
		this.size = 0;
	}

	/**
	 * Copies only the live entries, from 0 to size.
	 */
	private void grow () {
		final int[] newItems = new int[this.capacity * 2];
		System.arraycopy (this.items, 0, newItems, 0, this.size);
		this.items = newItems;
		this.capacity *= 2;
	}

	public void push (
		final int number) {
		if (this.size == this.capacity)
			this.grow ();
		this.items[this.size] = number;
		++this.size;
	}

	/**
	 * Returns the most recently pushed value.
	 */
	public int pop () {
		--this.size;
		return this.items[this.size];
	}

	public int size () { return this.size; }

	public boolean isEmpty () { return this.size == 0; }

	/**
	 * Keeps the array, so its capacity is reused.
	 */
	public void clear () { this.size = 0; }
}
