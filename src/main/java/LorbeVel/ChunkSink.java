package LorbeVel;

import java.io.IOException;

/**
 * Takes the bytes a ChunkedOutputStream collected, one batch at a time; an empty batch marks the
 * end of the stream. The buffer is reused once accept returns.
 */
interface ChunkSink {

	void accept(TextBuffer3 chunk) throws IOException;
}
