package LorbeVel;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Reads a feed given as UTF-8 bytes in pieces (as RssWriter writes cache files), which may split a
 * character anywhere; the text goes through FeedParser, which pushes the items to the context.
 */
class FeedStreamParser extends FeedParser {
	private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
	/** The bytes of a character the last piece ended inside. */
	private byte[] held = new byte[0];

	FeedStreamParser(CallContext2 context) {
		super(context);
	}

	public void parseBytes(byte[] piece) throws ODataException {
		byte[] data = new byte[held.length + piece.length];
		System.arraycopy(held, 0, data, 0, held.length);
		System.arraycopy(piece, 0, data, held.length, piece.length);
		ByteBuffer in = ByteBuffer.wrap(data);
		CharBuffer out = CharBuffer.allocate(data.length + 1);
		decoder.decode(in, out, false);
		held = new byte[in.remaining()];
		in.get(held);
		out.flip();
		parseText(out.toString());
	}
}
