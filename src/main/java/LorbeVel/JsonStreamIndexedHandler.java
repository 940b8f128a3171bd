package LorbeVel;

/**
 * The JSON_STREAM_INDEXED output: JsonStreamHandler with each record given indexed, as a key map
 * (column name to index) and a value vector.
 */
public class JsonStreamIndexedHandler extends JsonStreamHandler {

	public JsonStreamIndexedHandler() {
	}

	public JsonStreamIndexedHandler(ConfigSession config) throws ODataException {
		super(config);
	}

	@Override
	protected boolean isIndexed() {
		return true;
	}
}
