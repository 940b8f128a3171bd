package LorbeVel;

public class XmlAttribute extends XmlNodeBase {


    // - Fields -

    String name;
    String namespaceUri;
    String prefix;
    String value;


    // - Constructors -

    public XmlAttribute(String name, String ns, String prefix, String value) {
        this.name = name;
        this.namespaceUri = ns;
        this.prefix = prefix;
        this.value = value;
    }

    /**
     * Empty strings, not nulls, so equals, hashCode and toString work on a default instance. The
     * other constructor stores whatever it is given.
     */
    public XmlAttribute() {
        this.name = "";
        this.namespaceUri = "";
        this.prefix = "";
        this.value = "";
    }


    // - Properties -

    // gets the local name of this attribute
    public String getName() {

        return this.name;
    }

    // gets the prefix of this attribute
    public String getPrefix() {

        return this.prefix;
    }

    // gets the value of this attribute
    public String getValue() {
        return this.value;
    }


    // - Methods -

    // checks if this attribute matches the given qualified name
    public boolean matchesName(String name) {

        // A name with a colon after its first character is compared as prefix:name, otherwise
        // against the local name only. A null name throws.
        if (name.indexOf(':') > 0) {
            return name.equals(this.prefix + ":" + this.name);

        } else {
            return name.equals(this.name);
        }
    }

    // compares this attribute to another object
    @Override
    public boolean equals(Object o) {

        if (o instanceof String) {
            return this.matchesName((String) o);

        } else if (o instanceof XmlAttribute) {
            XmlAttribute other = (XmlAttribute) o;
            // Attributes are equal by namespace and local name; prefix and value are ignored.
            return this.namespaceUri.equals(other.namespaceUri)
                    && this.name.equals(other.name);

        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {

        // Hashes the same two fields equals compares between attributes.
        return java.util.Objects.hash(this.namespaceUri, this.name);
    }

    @Override
    public String toString() {

        StringBuffer s = new StringBuffer();
        if (this.prefix.length() > 0) {
            s.append(this.prefix + ":");
        }

        // Switches to single quotes when the value contains a double quote, so a"b is written as
        // name='a"b'.
        int quote = (this.value.indexOf('\"') > 0) ? '\'' : '\"';
        s.append(this.name + "=" + (char) quote + this.value + (char) quote);

        return s.toString();
    }

    // makes a copy of this attribute
    @Override
    public Object clone() throws CloneNotSupportedException {

        return super.clone();
    }
}
