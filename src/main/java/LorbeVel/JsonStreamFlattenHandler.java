package LorbeVel;

/**
 * The JSON_STREAM_FLATTEN output: JsonStreamHandler with the response read by a JsonPathWriter,
 * which also flattens the document into paths and values.
 */
public class JsonStreamFlattenHandler extends JsonStreamHandler {

	public JsonStreamFlattenHandler() {
	}

	public JsonStreamFlattenHandler(ConfigSession config) throws ODataException {
		super(config);
	}

	@Override
	protected JsonStreamReader createWriter(ConfigSession config) throws ODataException {
		return new JsonPathWriter(config);
	}
}
