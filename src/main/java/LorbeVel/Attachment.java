package LorbeVel;

/**
 * An attachment listed in the manifest of an RNIF service header: its MIME content id and type,
 * the location of its MIME part and its description.
 */
class Attachment {

	private String contentId = "";
	private String mimeType = "";
	private String location = "";
	private String description = "";

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
