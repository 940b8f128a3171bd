package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class WebSocketFrameTest {

	@Test
	void aFragmentedMaskedMessageDecodesBackWhenItsBytesArriveInParts() throws Exception {
		byte[] message = new byte[300];
		for (int i = 0; i < message.length; i++)
			message[i] = (byte) i;
		WebSocketFrame sent = new WebSocketFrame(13, 0x2, true, message, 0, 300, 200);
		assertEquals(1, sent.getChildCount());

		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		byte[] head = sent.encode();
		// not final, binary; masked with the two-byte length 200
		assertEquals(0x02, head[0]);
		assertEquals((byte) (0x80 | 126), head[1]);
		assertEquals(200, ((head[2] & 0xFF) << 8) | (head[3] & 0xFF));
		wire.write(head);
		wire.write(sent.getChild(0).encode());
		byte[] bytes = wire.toByteArray();

		WebSocketFrame received = new WebSocketFrame();
		byte[] firstPart = new byte[3];
		System.arraycopy(bytes, 0, firstPart, 0, 3);
		int offset = received.decode(firstPart, 0);
		assertEquals(2, offset);
		assertFalse(received.isDone());

		assertEquals(bytes.length, received.decode(bytes, offset));
		assertTrue(received.isDone());
		assertEquals(0x2, received.getOpcode());
		assertArrayEquals(message, received.getFullPayload());
	}

	@Test
	void aPingBetweenFragmentsNeitherEndsTheMessageNorJoinsIt() throws Exception {
		byte[] message = "hello world".getBytes("UTF-8");
		WebSocketFrame sent = new WebSocketFrame(13, 0x1, false, message, 0, message.length, 6);
		WebSocketFrame ping = new WebSocketFrame(13, 0x9, false, "hi".getBytes("UTF-8"), 0, 2, -1);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		wire.write(sent.encode());
		wire.write(ping.encode());
		wire.write(sent.getChild(0).encode());
		byte[] bytes = wire.toByteArray();

		WebSocketFrame received = new WebSocketFrame();
		int offset = 0;
		while (offset < bytes.length && !received.isDone())
			offset = received.decode(bytes, offset);
		assertEquals(bytes.length, offset);
		assertTrue(received.isDone());
		assertArrayEquals(message, received.getFullPayload());
		assertEquals(0x9, received.getChild(0).getOpcode());
	}
}
