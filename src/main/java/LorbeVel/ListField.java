package LorbeVel;

/**
 * One field (column) of a SharePoint list as the Lists service describes it: the Field element's
 * XML (its Customization properties are read from it) and whether the field is hidden.
 */
class ListField {
	private final String xml;
	private boolean hidden;

	ListField(String xml, boolean hidden) {
		this.xml = xml == null ? "" : xml;
		this.hidden = hidden;
	}

	String getXml() {
		return xml;
	}

	boolean isHidden() {
		return hidden;
	}

	void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
}
