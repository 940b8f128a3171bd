package LorbeVel;

/**
 * The HttpComponent as the OneDrive settings handler sees it: its settings are read and written
 * through formatProperty, which subclasses override for their own names and which passes the rest
 * to the component's settings.
 */
class PropertyHandler extends HttpComponent {

	PropertyHandler(Object listener, Object config) {
		super(listener, config);
	}

	@Override
	protected String getProperty(ParameterToken attribute) throws ParseException {
		return formatProperty(attribute);
	}

	/** Reads ("Name") or writes ("Name=Value") one setting. */
	protected String formatProperty(ParameterToken attribute) throws ParseException {
		return super.getProperty(attribute);
	}
}
