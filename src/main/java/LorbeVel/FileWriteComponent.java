package LorbeVel;

import java.io.InputStream;

public class FileWriteComponent extends BaseStreamComponent implements ArchiveCompressor{
	
	private InputStream inputStream = null;
	private String fileComment = "";
	private String pendingText = "";
	private byte[] buffer = DEFAULT_BUFFER;
	public FileWriteComponent(Object requester, Object comp) {
		super(comp);
		if (requester instanceof Session)
			session = (Session)requester;

	}
	@Override
	public void writeBytes(byte[] buffer, int offset, int length) {
			// Bytes are passed straight to the data event; offset is not applied, so callers must
			// pass data starting at index 0.
			fireDataEvent(buffer, length, this.eventSource, this.eventFlags);
	}
	
	public void setText(String value) throws SshException {
		// state 2 means the component is busy
		if (state == 2)
			raiseError(125, "Component is busy.");
		pendingText = normalizeText(value);
	}
	/**
	 * Handles the properties of this component and passes all others
	 * to the superclass.
	 * @throws SshException 
	 */
	@Override
	protected String handleProperty(ParameterToken property) throws SshException {
		if (property.hasName("writetoprogressevent")) {
			if (property.isQuery())
				return "" + isWriteToProgressEvent();
			else
				setWriteToProgressEvent(property.booleanValue());
		} else if (property.hasName("FileComment")) {
			if (property.isQuery())
				return fileComment;
			else
				fileComment = property.stringValue();
		}

	else {
			return super.handleProperty(property);
		}

		return "";

	}
	@Override
	protected void onReset() {
	}
	
}
