package LorbeVel;

import java.util.Vector;

public class Cookie extends BaseAttribute {

    private String name;
    private String value;
    private String expires;
    private String domain;
    private String path;
    private boolean secure;
    private boolean discard;

    /**
     * The first parameter supplies the name and value. Parsed cookies are not discard; empty input
     * returns null.
     */
    public static Cookie parse(String text) {
        Vector params = ContentTypeParams.parse(text);
        if (params.size() > 0) {
            String name;
            String value;
            String expires;
            String domain;
            String path;
            boolean secure;
            ContentTypeParams param = (ContentTypeParams) params.elementAt(0);
            name = param.getName();
            value = param.getValue();
            expires = ContentTypeParams.getValue(params, "expires");
            domain = ContentTypeParams.getValue(params, "domain");
            path = ContentTypeParams.getValue(params, "path");
            secure = ContentTypeParams.containsName(params, "secure");
            return new Cookie(name, value, expires, domain, path, secure, false);
        }
        return null;
    }

    public Cookie() {
        this("", "", "", "", "", false, true);
    }

    public Cookie(String name, String value) {
        this(name, value, "", "", "", false, true);
    }

    public Cookie(String name, String value, String expires, String domain, String path, boolean secure, boolean discard) {
        this.name = name;
        this.value = value;
        this.expires = expires;
        this.domain = domain;
        this.path = path;
        this.secure = secure;
        this.discard = discard;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getExpires() {
        return expires;
    }

    public String getDomain() {
        return domain;
    }

    public String getPath() {
        return path;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isDiscard() {
        return discard;
    }

    /**
     * A String compares equal by name alone; a Cookie compares by name, domain and path.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof String) {
            return name.equals(object);
        } else if (object instanceof Cookie) {
            Cookie otherCookie = (Cookie) object;

            return name.equals(otherCookie.name)
                    && domain.equals(otherCookie.domain)
                    && path.equals(otherCookie.path);
        }

        return super.equals(object);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
