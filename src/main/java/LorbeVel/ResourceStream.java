package LorbeVel;

import java.io.InputStream;

/**
 * Resource that provides access to the input stream returned by
 * {@link BaseResource#openStream()}.
 */
public class ResourceStream extends BaseResource {

    public ResourceStream(boolean payloadPreference, BatchRequestBuilder batchRequestBuilder) {
        super(payloadPreference, batchRequestBuilder);
    }   
    
    /**
     * Creates a new empty stream resource.
     */
    public ResourceStream() {
        // An empty path leaves the path unset, so the base default remains.
        this("", "", "");
    }

    /**
     * Creates a new stream resource with the specified parameters.
     * 
     * @param name the name of the resource
     * @param path the path to the resource, set only if not empty
     * @param description the description of the resource
     */
    public ResourceStream(String name, String path, String description) {
        setName(name);
        
        // Path must not be null, because length() is called on it.
        if (path.length() > 0)
            setPath(path);
        
        setDescription(description);
    }
    
    /**
     * Returns the input stream for this resource.
     * 
     * @return the InputStream from {@link #openStream()}
     */
    public InputStream getStream() {
        // Each call reopens the stream through openStream.
        return openStream();
    }
}
