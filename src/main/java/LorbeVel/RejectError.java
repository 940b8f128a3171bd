package LorbeVel;

/**
 * The AMQP 1.0 error (descriptor 0x1d) that a rejected outcome carries: a condition symbol and a
 * description.
 */
class RejectError extends BaseStats {
	private static final long DESCRIPTOR = 0x1dL;
	private static final int LIST8 = 0xC0, SYMBOL = 0xA3;

	RejectError() {
		setDescriptor(descriptorFor(DESCRIPTOR));
		setFormatCode(LIST8);
	}

	RejectError(String condition, String description) {
		this();
		BaseStats symbol = fromString(condition == null ? "" : condition);
		symbol.setFormatCode(SYMBOL);
		setField(symbol, 0);
		if (description != null && description.length() > 0)
			setField(fromString(description), 1);
	}

	/** The error a field value holds, or null when it holds none. */
	static RejectError from(BaseStats value) {
		if (value == null || value.getDescriptorCode() != DESCRIPTOR)
			return null;
		RejectError error = new RejectError();
		error.load(value);
		return error;
	}

	String getCondition() {
		return readString(getField(0), "");
	}

	String getDescription() {
		return readString(getField(1), "");
	}
}
