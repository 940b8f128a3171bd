package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** An HTTPS request through the TLS engine to a loopback server whose certificate the test issues. */
class TlsEngineTest {
    private static final String BODY = "rows: 3";
    private static HttpsServer server;

    @BeforeAll
    static void startServer() throws Exception {
        CertParserTest.makeCertificates();
        char[] password = "pw".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", CertParserTest.serverKey.getPrivate(), password,
                new Certificate[] {CertParserTest.server, CertParserTest.ca});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/data", exchange -> {
            byte[] body = BODY.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /** Carries the engine's records over a socket; the sink accepts a refused certificate when told to. */
    private static class Sink implements ByteSink2 {
        OutputStream socket;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final List<String> frames = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        int status;
        boolean acceptAnyway;

        public void write(byte[] buffer, int offset, int len) {
            try {
                socket.write(buffer, offset, len);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public void writeBody(byte[] buffer, int offset, int len) {
            body.write(buffer, offset, len);
        }

        public void writeFrame(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
            frames.add(subject + " | " + issuer + " | " + status);
            if (acceptAnyway)
                accept[0] = true;
        }

        public void onStatus(int status, String text) {
            this.status = status;
        }

        public void onMessage(String message) {
            messages.add(message);
        }

        public void flush() {
        }

        public void finish() {
        }

        public void write(byte[] buffer, String owner, String mimeType, String fileName, boolean[] append) {
        }
    }

    private static String get(TlsEngine engine, Sink sink) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", server.getAddress().getPort())) {
            socket.setSoTimeout(10_000);
            sink.socket = socket.getOutputStream();
            byte[] request = "GET /data HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            engine.writeChunk(request, 0, request.length);
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            while (!sink.body.toString(StandardCharsets.US_ASCII).endsWith(BODY)) {
                int n = in.read(buffer);
                if (n < 0)
                    break;
                engine.writeBlock(buffer, 0, n, 0);
            }
        }
        return sink.body.toString(StandardCharsets.US_ASCII);
    }

    private static TlsEngine engine(Sink sink, String host, boolean trustRoot) throws Exception {
        TlsEngine engine = new TlsEngine(sink, null);
        engine.setHostPattern(host);
        if (trustRoot)
            engine.addEntry(new Certificate2(CertParserTest.ca.getEncoded()));
        return engine;
    }

    @Test
    void getsAResponseFromAServerIssuedByATrustedRoot() throws Exception {
        Sink sink = new Sink();
        String response = get(engine(sink, "127.0.0.1", true), sink);
        assertTrue(response.startsWith("HTTP/1.1 200"), response);
        assertTrue(response.endsWith("\r\n\r\n" + BODY), response);
        assertEquals(List.of("CN=db.example.com,O=Example | CN=Test Root,O=Example | OK"), sink.frames);
        assertTrue(sink.messages.get(0).startsWith("[TLSv1."), sink.messages.toString());
    }

    @Test
    void refusesAnUntrustedOrMisnamedServerUnlessTheSinkAcceptsIt() throws Exception {
        Sink untrusted = new Sink();
        assertEquals(301, assertThrows(SshException.class, () -> get(engine(untrusted, "127.0.0.1", false), untrusted)).getCode());
        assertEquals(301, untrusted.status);
        assertFalse(untrusted.frames.get(0).endsWith("| OK"), untrusted.frames.toString());

        Sink misnamed = new Sink();
        assertEquals(301, assertThrows(SshException.class, () -> get(engine(misnamed, "other.example.com", true), misnamed)).getCode());

        Sink accepting = new Sink();
        accepting.acceptAnyway = true;
        assertTrue(get(engine(accepting, "127.0.0.1", false), accepting).endsWith(BODY));
    }
}
