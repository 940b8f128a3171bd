package LorbeVel;

/**
 * Builds a filter parameter. The string value goes in slot 0, the number in slot 1, and the
 * selector or session filter in slot 7.
 */
class SessionFilter extends ParamBase {
	
	public SessionFilter() {
		setHeader(encodeLongId(40L));
		setType(192);
	}
	
	public void setStringValue(String value) {
		setElement(encodeString(value), 0);
	}
	
	public void setLongValue(long value) {
		setElement(encodeNumber(value), 1);
	}

	public void setSelector(String value) {
		setElement(buildSelector(value), 7);
	}

	/**
	 * This shares slot 7 with setSelector, so whichever is called last wins.
	 */
	public void setSessionFilter(String value) {
		setElement(buildSessionFilter(value), 7);
	}

	private ParamBase buildSelector(String value) {
		ParamBase paramBase = new ParamBase();
		paramBase.setType(193);
		paramBase.setElement(encodeLabel("selector"), 0);
		ParamBase stringBase = encodeString(value);
		stringBase.setHeader(encodeLongId(77567109365764L));
		paramBase.setElement(stringBase, 1);
		return paramBase;
	}

	private ParamBase buildSessionFilter(String value) {
		ParamBase paramBase = new ParamBase();
		paramBase.setType(193);
		paramBase.setElement(encodeLabel("com.microsoft:session-filter"), 0);
		// The text "null" is sent as an actual null value rather than as a string.
		if (ByteUtil.equalsText(value, "null")) {
			paramBase.setElement(nullValue(), 1);
		} else {
			paramBase.setElement(encodeString(value), 1);
		}
		return paramBase;
	}

}
