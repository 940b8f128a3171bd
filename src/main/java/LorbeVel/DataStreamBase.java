package LorbeVel;

import java.io.InputStream;

/**
 * A piece of content that is read through a stream opened on demand, such as a message
 * attachment.
 */
public abstract class DataStreamBase {

    /** A new stream over the content; null when there is none. */
    public abstract InputStream openStream();
}
