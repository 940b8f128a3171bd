package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class OnePassSignaturePacketTest {

    /** The body of an encoded packet: after the tag octet and a one-octet length. */
    private static byte[] body(OnePassSignaturePacket packet) {
        TextBuffer3 out = new TextBuffer3();
        packet.encode(out);
        byte[] bytes = out.getBytes();
        assertEquals(0xC4, bytes[0] & 0xFF);
        return Arrays.copyOfRange(bytes, 2, 2 + (bytes[1] & 0xFF));
    }

    @Test
    void version6RoundTripsWithASaltSizedForTheHash() {
        OnePassSignaturePacket packet = new OnePassSignaturePacket();
        packet.setVersion(6);
        packet.setHashAlgorithm(10);
        byte[] fingerprint = new byte[32];
        Arrays.fill(fingerprint, (byte) 7);
        packet.setFingerprint(fingerprint, 32);
        byte[] body = body(packet);

        OnePassSignaturePacket read = new OnePassSignaturePacket();
        read.setBody(body, body.length);
        assertEquals(6, read.getVersion());
        assertEquals(10, read.getHashAlgorithm());
        assertEquals(32, read.getSalt().length);
        assertTrue(read.isNested() == false);
        assertArrayEquals(Arrays.copyOf(body, 4), new byte[] {6, 0, 10, 1});
    }

    @Test
    void version3ReadsItsEightOctetKeyIdAndThenTheNestedFlag() {
        OnePassSignaturePacket packet = new OnePassSignaturePacket();
        byte[] keyId = {1, 2, 3, 4, 5, 6, 7, 8};
        packet.setKeyId(keyId, 8);
        packet.setNested(true);
        byte[] body = body(packet);

        OnePassSignaturePacket read = new OnePassSignaturePacket();
        read.setBody(body, body.length);
        assertArrayEquals(keyId, read.getKeyId());
        assertTrue(read.isNested());
    }

    @Test
    void version6WithAWrongSaltLengthOrVersion3WithoutKeyIdIsRefused() {
        OnePassSignaturePacket packet = new OnePassSignaturePacket();
        packet.setVersion(6);
        packet.setHashAlgorithm(8);
        packet.setFingerprint(new byte[32], 32);
        byte[] body = body(packet);
        body[4] = 20; // SHA256 needs 16 octets of salt
        OnePassSignaturePacket read = new OnePassSignaturePacket();
        read.setBody(body, body.length);
        assertEquals(105, assertThrows(SshException.class, read::getVersion).getCode());

        assertEquals(114, assertThrows(SshException.class, () -> body(new OnePassSignaturePacket())).getCode());
    }
}
