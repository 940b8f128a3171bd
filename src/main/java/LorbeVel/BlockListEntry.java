package LorbeVel;

/**
 * One block of a block blob's block list: its id (as given, not encoded) and its list type
 * (0, 1 or 2, as BlobStorageClient.addBlock checks).
 */
class BlockListEntry {
	private String id = "";
	private int type;

	void setId(String id) {
		this.id = id == null ? "" : id;
	}

	void setType(int type) {
		this.type = type;
	}
}
