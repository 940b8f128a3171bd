package LorbeVel;

/**
 * The XML_STREAM_FLATTEN output: HandlerBase with the response read by an XmlElementCacheStream,
 * which caches each row element and flattens its child elements into the row.
 */
public class XmlStreamFlattenHandler extends HandlerBase {

	public XmlStreamFlattenHandler() {
	}

	public XmlStreamFlattenHandler(ConfigSession config) throws ODataException {
		super(config);
	}

	@Override
	protected XmlStreamBase createWriter(ConfigSession config) throws ODataException {
		return new XmlElementCacheStream(config);
	}
}
