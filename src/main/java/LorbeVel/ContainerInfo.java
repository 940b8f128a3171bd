package LorbeVel;

/**
 * The properties of one Azure Blob Storage container, as a listing or a properties request
 * returns them.
 */
class ContainerInfo {
	private String eTag = "";
	private boolean hasImmutabilityPolicy = false;
	private boolean hasLegalHold = false;
	private String lastModified = "";
	private boolean leaseInfinite = false;
	private boolean leaseLocked = false;
	private int leaseState = 0;
	private String name = "";
	private int publicAccess = 0;

	/** Clears every property, so nothing from an earlier response remains. */
	void reset() {
		eTag = "";
		hasImmutabilityPolicy = false;
		hasLegalHold = false;
		lastModified = "";
		leaseInfinite = false;
		leaseLocked = false;
		leaseState = 0;
		name = "";
		publicAccess = 0;
	}

	String getETag() {
		return eTag;
	}

	void setETag(String value) {
		eTag = value == null ? "" : value;
	}

	void setHasImmutabilityPolicy(boolean value) {
		hasImmutabilityPolicy = value;
	}

	void setHasLegalHold(boolean value) {
		hasLegalHold = value;
	}

	String getLastModified() {
		return lastModified;
	}

	void setLastModified(String value) {
		lastModified = value == null ? "" : value;
	}

	void setLeaseInfinite(boolean value) {
		leaseInfinite = value;
	}

	boolean isLeaseLocked() {
		return leaseLocked;
	}

	void setLeaseLocked(boolean value) {
		leaseLocked = value;
	}

	int getLeaseState() {
		return leaseState;
	}

	void setLeaseState(int value) {
		leaseState = value;
	}

	String getName() {
		return name;
	}

	void setName(String value) {
		name = value == null ? "" : value;
	}

	void setPublicAccess(int value) {
		publicAccess = value;
	}
}
