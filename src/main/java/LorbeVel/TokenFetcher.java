package LorbeVel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Replays the browser step of an OAuth sign-in from the HTTP test file (the lines TestFileWriter
 * records): the code recorded for the same authorization URL, else the last one recorded.
 */
final class TokenFetcher {
    private TokenFetcher() {
    }

    static String fetch(HttpRequest request, String authorizationUrl, String host, int port) throws ODataException {
        String path = request.getTestFile();
        String found = null;
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t", -1);
                if (fields.length == 4 && TestFileWriter.MARK.equals(fields[0])) {
                    if (fields[1].equals(authorizationUrl)) {
                        return fields[3];
                    }
                    found = fields[3];
                }
            }
        } catch (IOException e) {
            throw Messages.error("Cannot read the HTTP test file {0}: {1}", path, e.getMessage());
        }
        if (found == null) {
            throw Messages.error("The HTTP test file {0} holds no OAuth sign-in for {1}:{2}.", path, host, String.valueOf(port));
        }
        return found;
    }
}
