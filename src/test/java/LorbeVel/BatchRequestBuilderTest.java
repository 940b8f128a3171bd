package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

class BatchRequestBuilderTest {

    @Test
    @SuppressWarnings("unchecked")
    void aMultipartMessageReadsBackIntoItsPartsThroughEachTransferEncoding() {
        byte[] text = ("Gr\u00fc\u00dfe = greetings; " + "a long line ".repeat(12) + "\r\nsecond line\r\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] binary = new byte[400];
        new Random(3).nextBytes(binary);
        binary[10] = '\r';
        binary[11] = '\n';
        binary[12] = '-';
        binary[13] = '-';

        BatchRequestBuilder out = new BatchRequestBuilder(null, null);
        out.setContentType("multipart/related");
        out.setWrapped(true);
        MimePart first = out.newPart();
        first.setContentType("text/plain; charset=utf-8");
        first.setTransferEncoding(MimePart.ENCODING_QUOTED_PRINTABLE);
        first.setContent(text);
        MimePart second = out.newPart();
        second.setContentType("application/octet-stream");
        second.setTransferEncoding(MimePart.ENCODING_BASE64);
        second.setFileName("data.bin");
        second.setContentId("part2@example.com");
        second.setContent(binary);
        MimePart third = out.newPart();
        third.setContentType("application/edi-x12");
        third.setTransferEncoding(MimePart.ENCODING_BINARY);
        third.setContent(binary);
        out.getParts().add(first);
        out.getParts().add(second);
        out.getParts().add(third);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        out.writeTo(stream);
        byte[] message = stream.toByteArray();

        String written = new String(message, StandardCharsets.ISO_8859_1);
        for (String line : written.substring(written.indexOf("\r\n\r\n"), written.indexOf("application/edi-x12")).split("\r\n"))
            assertTrue(line.length() <= 76, line);

        BatchRequestBuilder in = new BatchRequestBuilder(null, null);
        in.load(message);
        in.parse();
        assertEquals(3, in.partCount());
        assertEquals("text/plain; charset=utf-8", in.getPart(0).getContentType());
        assertArrayEquals(text, in.getPayload());
        in.decodePart(1);
        assertArrayEquals(binary, in.getPart(1).getBody());
        assertEquals("data.bin", in.getPart(1).getFileName());
        assertEquals("part2@example.com", in.getPart(1).getContentId());
        in.decodePart(2);
        assertArrayEquals(binary, in.getPart(2).getBody());

        BatchRequestBuilder limited = new BatchRequestBuilder(null, null);
        limited.setMaxParts(2);
        limited.load(message);
        assertThrows(SshException.class, limited::parse);
    }

    @Test
    void aMessageThatIsNotMultipartIsOnePartAfterAStatusLine() {
        BatchRequestBuilder in = new BatchRequestBuilder(null, null);
        in.load("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\naGVs\r\nbG8=\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        in.parse();
        assertEquals(1, in.partCount());
        assertEquals("text/plain", in.getPart(0).getContentType());
        assertEquals("hello", in.getPayloadText());
    }
}
