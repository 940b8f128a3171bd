package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The running state of a window or aggregate function: the current value, the value it started
 * from, the number of rows counted and the values emitted so far. Subclasses give the copy and
 * may hook reset, initialize and applyValue.
 */
public abstract class ValueBase implements Row {
	private final Object source;
	private Object value;
	private boolean unset = true;
	private boolean changed;
	private int count;
	private int state;
	private final List<Object> emitted = new ArrayList<Object>();

	protected ValueBase(Object value) {
		this.source = value;
		this.value = value;
	}

	/** A copy with the same state. */
	protected abstract ValueBase copy();

	/** Called by restart to clear subclass state. */
	protected void reset() {
	}

	/** Called by restart after the state is cleared. */
	protected void initialize() {
	}

	/** Called by normalize to put the subclass's own value in place. */
	protected void applyValue() {
	}

	/** The value the state started from. */
	public Object getSource() {
		return this.source;
	}

	@Override
	public Object getValue() {
		return this.value;
	}

	public void setValue(Object value) {
		this.value = value;
		this.unset = false;
	}

	@Override
	public boolean isNull() {
		return this.value == null;
	}

	/** True until a value has been set since the start. */
	public boolean isUnset() {
		return this.unset;
	}

	public boolean isEvaluated() {
		return !this.unset;
	}

	/** True when the value is held as a Java value rather than as text. */
	public boolean hasNativeValue() {
		return this.value != null && !(this.value instanceof String);
	}

	public long getLongValue() {
		return this.value instanceof Number ? ((Number) this.value).longValue() : Long.parseLong(String.valueOf(this.value));
	}

	public void normalize() {
		applyValue();
	}

	/** Goes back to the start value and clears the count and emitted values. */
	public void restart() {
		this.value = this.source;
		this.unset = true;
		this.changed = false;
		this.count = 0;
		this.emitted.clear();
		reset();
		initialize();
	}

	public void clear() {
		restart();
	}

	public int getCount() {
		return this.count;
	}

	public int getRowCount() {
		return getCount();
	}

	public void incrementCount() {
		this.count++;
	}

	/** Moves to the next row. */
	public void next() {
		incrementCount();
	}

	/** The sum of the numeric values emitted since the start. */
	public long getTotal() {
		long total = 0;
		for (Object o : this.emitted) {
			if (o instanceof Number) {
				total += ((Number) o).longValue();
			}
		}
		return total;
	}

	public void emit(Object value) {
		this.emitted.add(value);
	}

	/** Emits the current value. */
	public void emit() {
		emit(this.value);
	}

	public List<Object> getEmitted() {
		return this.emitted;
	}

	public Object getResult() {
		return getValue();
	}

	/** Marks the value changed; the rows are counted again from it (NTILE's LongStepCounter). */
	public void valueChanged() {
		this.changed = true;
		this.count = 0;
	}

	public void notifyChanged() {
		valueChanged();
	}

	public boolean isChanged() {
		return this.changed;
	}

	public int getState() {
		return this.state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/** Values take no visitors. */
	public void accept(Object visitor) {
	}
}
