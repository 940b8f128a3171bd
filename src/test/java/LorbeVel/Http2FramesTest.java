package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Http2FramesTest {

	@Test
	void dataFrameReportsThePaddedFlag() {
		// 4-byte length, type, status, 2-byte sequence, then the payload
		DataFrame padded = new DataFrame();
		padded.fromBytes(new byte[] { 0, 0, 0, 5, 0, 8, 0, 0, 2, 'h', 'i', 0, 0 });
		assertTrue(padded.isPadded());
		assertArrayEquals(new byte[] { 'h', 'i' }, padded.getPadding());

		DataFrame plain = new DataFrame();
		plain.fromBytes(new byte[] { 0, 0, 0, 2, 0, 1, 0, 0, 'h', 'i' });
		assertFalse(plain.isPadded());
		assertArrayEquals(new byte[] { 'h', 'i' }, plain.getPadding());
	}

	@Test
	void sessionTimeoutCheckBeforeAnyStream() {
		Http2Session session = new Http2Session(null);
		session.setTimeoutSeconds(5);
		session.checkTimeout();
		assertEquals("", session.getTimeoutReason());
	}

	@Test
	void goawayFrameWritesItsStreamId() {
		GoawayFrame frame = new GoawayFrame();
		frame.setStreamId(5);
		VarLengthIntBuffer buffer = new VarLengthIntBuffer();
		frame.writeTo(buffer);
		// type 7, payload length 1, stream id 5
		assertArrayEquals(new byte[] { 7, 1, 5 }, buffer.toBytes());
	}
}
