package LorbeVel;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The parts of a URL (scheme, host, port, path), with the scheme's default port known.
 */
class ParsedUrl {
    private final URI uri;

    ParsedUrl(String url) throws URISyntaxException {
        this.uri = new URI(url.trim());
    }

    String getScheme() {
        return uri.getScheme();
    }

    String getHost() {
        return uri.getHost();
    }

    /** The port given, or the scheme's default one (80 for http, 443 for https), -1 if neither. */
    int getPort() {
        return uri.getPort() != -1 ? uri.getPort() : defaultPort();
    }

    boolean isDefaultPort() {
        return uri.getPort() == -1 || uri.getPort() == defaultPort();
    }

    /** host[:port] as written in the URL. */
    String getAuthority() {
        return uri.getRawAuthority();
    }

    String getPath() {
        return uri.getRawPath();
    }

    String toUrlString() {
        return uri.toString();
    }

    private int defaultPort() {
        String scheme = uri.getScheme();
        if ("https".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme)) {
            return 443;
        }
        if ("http".equalsIgnoreCase(scheme) || "ws".equalsIgnoreCase(scheme)) {
            return 80;
        }
        return -1;
    }
}
