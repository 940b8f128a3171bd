package LorbeVel;

/**
 * The default display size, precision and scale of JDBC types for a source's type info.
 */
class PrecisionResolver {
	private final Object typeInfo;

	public PrecisionResolver(Object typeInfo) {
		this.typeInfo = typeInfo;
	}

	public int getDisplaySize(int type) {
		return SqlTypes.getDefaults(this.typeInfo, type, null, null, null, false)[0];
	}

	public int getPrecision(int type) {
		return SqlTypes.getDefaults(this.typeInfo, type, null, null, null, false)[1];
	}

	public int getScale(int type) {
		return SqlTypes.getDefaults(this.typeInfo, type, null, null, null, false)[2];
	}
}
