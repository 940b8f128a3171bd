package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A message attachment: its name, path, description, content id and content type. Its content is
 * the file at its path when one is set; otherwise the message of the builder it was made for,
 * either the whole built message or, when payload is preferred, the message's payload (its first
 * part, decoded).
 */
public class BaseResource extends DataStreamBase {

    private String name = "";
    private String path = "";
    private String description = "";
    private String contentId = "";
    private String contentType = "";
    private final boolean payloadPreference;
    private final BatchRequestBuilder builder;

    public BaseResource() {
        this(false, null);
    }

    /**
     * @param payloadPreference whether the content is the builder's payload rather than its whole
     *            message
     * @param builder the builder whose message the resource reads; null for none
     */
    public BaseResource(boolean payloadPreference, BatchRequestBuilder builder) {
        this.payloadPreference = payloadPreference;
        this.builder = builder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId == null ? "" : contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType == null ? "" : contentType;
    }

    @Override
    public InputStream openStream() {
        if (path.length() > 0) {
            try {
                return new FileInputStream(path);
            } catch (FileNotFoundException e) {
                throw new SshException(e);
            }
        }
        if (builder != null) {
            return new ByteArrayInputStream(payloadPreference ? builder.getPayload() : builder.getBytes());
        }
        return null;
    }
}
