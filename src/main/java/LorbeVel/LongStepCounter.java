package LorbeVel;

/**
 * A long counter that is advanced in steps.
 */
public class LongStepCounter extends ValueBase {

	/** The remaining iterations before an advance. */
	private long remaining = -1;

	/**
	 * Construct a new value base with the current value.
	 * @param value The current value.
	 */
	public LongStepCounter(long value) {
		super(value);
	}

	/**
	 * Reset the object back to its original state.
	 */
	@Override
	protected void reset() {
		// A negative value marks the remainder as unset, so the next advance computes it again.
		remaining = -1;
		setValue(Long.valueOf(1));
	}

	/**
	 * Copy the basic attributes of this counter.
	 */
	@Override
	protected ValueBase copy() {
		LongStepCounter copy = new LongStepCounter((Long) getValue());
		copy.remaining = remaining;
		return copy;
	}

	/**
	 * Advance the current counter and reset it if needed, based on values given.
	 * @param stepAmount The step amount.
	 * @param current The current state of the counter.
	 * @param reset Reset the counter.
	 */
	public void advance(long stepAmount, int current, boolean reset) {
		if (reset)
			restart();
		// For example, current 10 and step 3 give newRemaining 3, and the remainder 1 is stored
		// only when none is stored yet.
		long newRemaining = current / stepAmount;
		if (remaining < 0) {
			remaining = current - newRemaining * stepAmount;
		}
		long currentValue = ((Long) getValue()).longValue();
		long count = getCount();
		// The value goes up once the count passes newRemaining; at exactly newRemaining it goes up
		// only after the stored remainder has been used up.
		boolean increment = count > newRemaining;
		// stepAmount must not be zero, or the division above throws ArithmeticException.
		if (count == newRemaining) {
			if (remaining > 0) {
				remaining--;
			}
			else {
				increment = true;
			}
		}
		if (increment) {
			setValue(Long.valueOf(currentValue + 1));
			valueChanged();
		}
		incrementCount();
	}

}
