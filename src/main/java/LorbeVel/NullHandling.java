package LorbeVel;

import java.util.Hashtable;

public class NullHandling {
	private static final Hashtable nameToValue = new Hashtable();
	private static final Hashtable valueToName = new Hashtable();

	/**
	 * 65793 is READASNULL|UPDATETONULL|INSERTASNULL (65536+256+1); 131586 is the three EMPTY flags
	 * (131072+512+2).
	 */
	public static final NullHandling nullDefault = new NullHandling(65793);
	public static final NullHandling emptyDefault = new NullHandling(131586);

	int flags;

	static {
		nameToValue.put("READASNULL", new Integer(65536));
		nameToValue.put("READASEMPTY", new Integer(131072));
		nameToValue.put("UPDATETONULL", new Integer(256));
		nameToValue.put("UPDATETOEMPTY", new Integer(512));
		nameToValue.put("IGNOREINUPDATE", new Integer(1024));
		nameToValue.put("INSERTASNULL", new Integer(1));
		nameToValue.put("INSERTASEMPTY", new Integer(2));
		nameToValue.put("IGNOREININSERT", new Integer(4));
		valueToName.put(new Integer(65536), "READASNULL");
		valueToName.put(new Integer(131072), "READASEMPTY");
		valueToName.put(new Integer(256), "UPDATETONULL");
		valueToName.put(new Integer(512), "UPDATETOEMPTY");
		valueToName.put(new Integer(1024), "IGNOREINUPDATE");
		valueToName.put(new Integer(1), "INSERTASNULL");
		valueToName.put(new Integer(2), "INSERTASEMPTY");
		valueToName.put(new Integer(4), "IGNOREININSERT");
	}

	private NullHandling(int flags) {
		this.flags = flags;
	}

	public static NullHandling parseEmpty(String specification) {
		// A null or empty specification yields the shared default instance.
		return specification != null && specification.length() > 0
				? parseWith(
						specification
						, emptyDefault
						, new int[] {
								((Integer)nameToValue.get("READASEMPTY"))
										.intValue()
				, ((Integer)nameToValue.get("UPDATETOEMPTY"))
						.intValue()
						, ((Integer)nameToValue.get("INSERTASEMPTY"))
								.intValue()})
	: emptyDefault;
	}

	public static NullHandling parseNull(String specification) {
		return specification != null && specification.length() > 0
				? parseWith(
						specification
						, nullDefault
						, new int[] {
								((Integer)nameToValue.get("READASNULL")).intValue()
				, ((Integer)nameToValue.get("UPDATETONULL")).intValue()
						, ((Integer)nameToValue.get("INSERTASNULL"))
								.intValue()})
	: nullDefault;
	}

	// Each mode group takes its default when unset; more than one flag in a group falls back to the defaults
	private static NullHandling parseWith(String specification, NullHandling defaults, int[] defaultValues) {
		NullHandling result = new NullHandling(0);
		result.applyNames(specification);
		// A group left empty takes its default value, while two flags set in the same group, such
		// as "updatetonull,updatetoempty", make the whole result fall back to the defaults.
		int i = result.getReadMode();
		if(i == 0) {
			result.flags |= defaultValues[0];
		}
		else if(bitCount(i) > 1) {
			return defaults;
		}

		i = result.getUpdateMode();
		if(i == 0) {
			result.flags |= defaultValues[1];
		}
		else if(bitCount(i) > 1) {
			return defaults;
		}

		i = result.getInsertMode();
		if(i == 0) {
			result.flags |= defaultValues[2];
		}
		else if(bitCount(i) > 1) {
			return defaults;
		}

		return result;
	}

	private static int bitCount(int value) {
		int result = 0;
		// Clearing the lowest set bit on each pass counts the set bits; for 0b110 that takes two
		// passes.
		for(; value != 0; value &= value - 1) {
			++result;
		}

		return result;
	}

	public void applyNames(String spec) {
		String[] values = StringUtils.split(spec, true, ',');
		for(int i = 0; i < values.length; ++i) {
			String s = values[i].toUpperCase();
			// Names are matched case-insensitively, and unknown names are silently ignored.
			if(nameToValue.containsKey(s)) {
				this.flags |= ((Integer)nameToValue.get(s)).intValue();
			}
		}
	}

	private int getReadMode() {
		return this.flags >> 16 & 255;
	}

	private int getUpdateMode() {
		return this.flags >> 8 & 255;
	}

	private int getInsertMode() {
		return this.flags & 255;
	}

	public String getUpdateName() {
		return (String)valueToName.get(new Integer(this.flags & '\uff00'));
	}

	public String getInsertName() {
		return (String)valueToName.get(new Integer(this.flags & 255));
	}
}
