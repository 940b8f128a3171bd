package LorbeVel;

/**
 * The properties of one blob of an Azure Blob Storage container, as a listing or a properties
 * request returns them. Blob type, lease state and resource codes are those BlobStorageClient parses.
 */
class BlobInfo {
	private String accessTier = "";
	private String accessTierChangeTime = "";
	private boolean accessTierInferred = false;
	private String archiveStatus = "";
	private int blobType = 0;
	private String cacheControl = "";
	private String container = "";
	private String contentDisposition = "";
	private String contentEncoding = "";
	private String contentLanguage = "";
	private long contentLength = 0;
	private String contentMd5 = "";
	private String contentType = "";
	private String creationTime = "";
	private boolean deleted = false;
	private String deletedTime = "";
	private String eTag = "";
	private String lastModified = "";
	private boolean leaseInfinite = false;
	private boolean leaseLocked = false;
	private int leaseState = 0;
	private String name = "";
	private String resourceType = "";
	private int retentionDaysLeft = 0;
	private long sequenceNumber = 0;
	private String snapshot = "";

	/** Clears every property, so nothing from an earlier response remains. */
	void reset() {
		accessTier = "";
		accessTierChangeTime = "";
		accessTierInferred = false;
		archiveStatus = "";
		blobType = 0;
		cacheControl = "";
		container = "";
		contentDisposition = "";
		contentEncoding = "";
		contentLanguage = "";
		contentLength = 0;
		contentMd5 = "";
		contentType = "";
		creationTime = "";
		deleted = false;
		deletedTime = "";
		eTag = "";
		lastModified = "";
		leaseInfinite = false;
		leaseLocked = false;
		leaseState = 0;
		name = "";
		resourceType = "";
		retentionDaysLeft = 0;
		sequenceNumber = 0;
		snapshot = "";
	}

	String getAccessTier() {
		return accessTier;
	}

	void setAccessTier(String value) {
		accessTier = value == null ? "" : value;
	}

	String getAccessTierChangeTime() {
		return accessTierChangeTime;
	}

	void setAccessTierChangeTime(String value) {
		accessTierChangeTime = value == null ? "" : value;
	}

	boolean isAccessTierInferred() {
		return accessTierInferred;
	}

	void setAccessTierInferred(boolean value) {
		accessTierInferred = value;
	}

	String getArchiveStatus() {
		return archiveStatus;
	}

	void setArchiveStatus(String value) {
		archiveStatus = value == null ? "" : value;
	}

	int getBlobType() {
		return blobType;
	}

	void setBlobType(int value) {
		blobType = value;
	}

	String getCacheControl() {
		return cacheControl;
	}

	void setCacheControl(String value) {
		cacheControl = value == null ? "" : value;
	}

	String getContainer() {
		return container;
	}

	void setContainer(String value) {
		container = value == null ? "" : value;
	}

	void setContentDisposition(String value) {
		contentDisposition = value == null ? "" : value;
	}

	void setContentEncoding(String value) {
		contentEncoding = value == null ? "" : value;
	}

	String getContentLanguage() {
		return contentLanguage;
	}

	void setContentLanguage(String value) {
		contentLanguage = value == null ? "" : value;
	}

	long getContentLength() {
		return contentLength;
	}

	void setContentLength(long value) {
		contentLength = value;
	}

	void setContentMd5(String value) {
		contentMd5 = value == null ? "" : value;
	}

	String getContentType() {
		return contentType;
	}

	void setContentType(String value) {
		contentType = value == null ? "" : value;
	}

	String getCreationTime() {
		return creationTime;
	}

	void setCreationTime(String value) {
		creationTime = value == null ? "" : value;
	}

	boolean isDeleted() {
		return deleted;
	}

	void setDeleted(boolean value) {
		deleted = value;
	}

	String getDeletedTime() {
		return deletedTime;
	}

	void setDeletedTime(String value) {
		deletedTime = value == null ? "" : value;
	}

	String getETag() {
		return eTag;
	}

	void setETag(String value) {
		eTag = value == null ? "" : value;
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

	String getResourceType() {
		return resourceType;
	}

	void setResourceType(String value) {
		resourceType = value == null ? "" : value;
	}

	int getRetentionDaysLeft() {
		return retentionDaysLeft;
	}

	void setRetentionDaysLeft(int value) {
		retentionDaysLeft = value;
	}

	void setSequenceNumber(long value) {
		sequenceNumber = value;
	}

	String getSnapshot() {
		return snapshot;
	}

	void setSnapshot(String value) {
		snapshot = value == null ? "" : value;
	}
}
