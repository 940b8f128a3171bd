package LorbeVel;

/**
 * Handles OneDriveResourceIndex; other attributes go to the superclass.
 */
class OneDriveIndexProperty extends PropertyHandler {

	private FileTransferHandler connector;

	private int index;

	public OneDriveIndexProperty(Object key, Object descriptor, FileTransferHandler connector){
		super(key, descriptor);
		this.connector = connector;
		index = -1;
	}

	@Override
	protected String formatProperty(ParameterToken e) throws ParseException
	{
		if(e.nameEquals("OneDriveResourceIndex"))
		{
			// Reading without a value returns the stored index, -1 until one is set. Setting it
			// returns an empty string.
			if(e.isValueless()) return index + "";

			index = e.asInt();

			return "";
		}
		else
			return super.formatProperty(e);
	}

}
