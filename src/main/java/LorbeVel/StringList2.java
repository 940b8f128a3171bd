package LorbeVel;

/**
 * Second name of StringList, the growable list of strings: a StringList2 can be used wherever a
 * StringList is expected.
 */
public class StringList2 extends StringList {
	public StringList2() {
		super();
	}

	/** The position of the first item equal to s, or -1. */
	public int indexOf(String s) {
		for (int i = 0; i < size(); i++) {
			if (get(i).equals(s)) {
				return i;
			}
		}
		return -1;
	}

	/** Keeps the first n items. */
	public void truncate(int n) {
		if (n >= size()) {
			return;
		}
		String[] keep = new String[Math.max(0, n)];
		for (int i = 0; i < keep.length; i++) {
			keep[i] = get(i);
		}
		clear();
		for (String s : keep) {
			add(s);
		}
	}
}
