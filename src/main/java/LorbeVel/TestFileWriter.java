package LorbeVel;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Records the browser step of an OAuth sign-in in the HTTP test file being generated: one line
 * "OAUTHCALLBACK", the authorization URL, the callback address and the code the callback
 * received, separated by tabs, which TokenFetcher reads back when the test file is replayed.
 */
final class TestFileWriter {
    static final String MARK = "OAUTHCALLBACK";

    private TestFileWriter() {
    }

    static void write(GeneratedFile file, String authorizationUrl, String verifier, String host, int port)
            throws ODataException {
        try (Writer out = new FileWriter(file.getPath(), true)) {
            out.write(MARK + "\t" + authorizationUrl + "\thttp://" + host + ":" + port + "\t"
                    + (verifier == null ? "" : verifier) + "\r\n");
        } catch (IOException e) {
            throw Messages.error("Cannot write the HTTP test file {0}: {1}", file.getPath(), e.getMessage());
        }
    }
}
