package LorbeVel;

import java.net.URISyntaxException;

/**
 * The parts of a URL (ParsedUrl) under the name the HDFS and Google STS code use.
 */
class UrlParser extends ParsedUrl {
    UrlParser(String url) throws URISyntaxException {
        super(url);
    }
}
