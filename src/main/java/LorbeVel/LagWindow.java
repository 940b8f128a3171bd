package LorbeVel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Keeps per-source history for lag-style values. copy() shares the same queue and list, so copies
 * see and reset the same history.
 */
class LagWindow extends ValueBase {

	private Queue<Object> pending;
	private List<Object> recent;

	public LagWindow(Object source) {

		super(source);

		pending = new LinkedList<>();
		recent = new ArrayList<>();

	}

	public void pushLagged(Object source, int offset, Object initial) {

		if (offset == 0) {

			emit(source);
			return;

		}

		// The queue holds at most offset values. Once full, the oldest is emitted, giving the
		// value from offset pushes ago. Before that, initial is emitted.
		if (pending.size() == offset) {

			emit(pending.poll());

		} else {

			emit(initial);

		}

		pending.add(source);

	}

	public void pushWindowed(Object source, int offset, Object initial) {

		// Example: with 5 earlier values and offset 2, index 3 is the value pushed two calls
		// before. An offset of 0 or less, or one larger than the history, emits initial.
		int index = recent.size() - offset;

		if (index < 0 || index >= recent.size()) {

			emit(initial);

		} else {

			emit(recent.get(index));

		}

		recent.add(source);

	}

	@Override
	protected ValueBase copy() {

		LagWindow result = new LagWindow(getSource());

		result.pending = pending;
		result.recent = recent;
		result.setValue(getValue());

		return result;

	}

	@Override
	protected void reset() {

		pending.clear();
		recent.clear();

	}

}
