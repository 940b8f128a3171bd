package LorbeVel;

public class XmlAttribute2 extends XmlNodeBase {
  String name;
  String kind;
  String prefix;
  String value;

  public XmlAttribute2(String name, String kind, String prefix, String value) {
    this.name = name;
    this.kind = kind;
    this.prefix = prefix;
    this.value = value;
  }

  public XmlAttribute2() {
    this.name = "";
    this.kind = "";
    this.prefix = "";
    this.value = "";
  }

  public String getName() {
    return name;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getValue() {
    return value;
  }

  /**
   * A name with a colon after the first character must match "prefix:name"; otherwise only the
   * local name is compared.
   */
  public boolean matches(String str) {
    if (str.indexOf(':') > 0) {
      return str.equals(prefix + ":" + name);
    } else {
      return str.equals(name);
    }
  }


  @Override
  public boolean equals(Object obj) {
    if (obj instanceof String) {
      return matches((String) obj);
    } else if (obj instanceof XmlAttribute2) {
      XmlAttribute2 other = (XmlAttribute2) obj;
      // Compares kind and name only; prefix and value are ignored.
      return (this.kind.equals(other.kind) && this.name.equals(other.name));
    } else {
      return super.equals(obj);
    }
  }

  @Override
  public int hashCode() {

    // Hashes the same fields that equals compares for attributes: kind and name.
    return java.util.Objects.hash(kind, name);
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (prefix.length() > 0) {
      sb.append(prefix + ":");
    }
    int quoteChar = '\"';
    // Switches to single quotes when the value contains a double quote; a quote in the first
    // character (index 0) is not detected.
    if (value.indexOf('\"') > 0) {
      quoteChar = '\'';
    }
    sb.append(name + "=" + (char) quoteChar + value + (char) quoteChar);
    return sb.toString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }


}
