package LorbeVel;

/**
 * The XML_STREAM_INDEXED output: HandlerBase with each row given indexed, as a key map (column
 * name to index) and a value vector.
 */
public class StatefulHandler extends HandlerBase {

	public StatefulHandler() {
	}

	public StatefulHandler(ConfigSession config) throws ODataException {
		super(config);
	}

	@Override
	protected XmlStreamBase createWriter(ConfigSession config) throws ODataException {
		XmlStreamBase stream = new XmlStreamBase(config);
		stream.rowBuilder.setIndexed(true);
		return stream;
	}
}
