package LorbeVel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * One element of the chain a PathSelector builds: its name, its attribute values, its parent and
 * children. It is written out as XML; an element not yet closed is written without its end tag.
 */
class PathNode {
  private final String name;
  private PathNode parent;
  private final Vector<PathNode> children = new Vector<PathNode>();
  private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
  private boolean closed;

  PathNode(String name) {
    this.name = name;
  }

  PathNode getParent() {
    return parent;
  }

  void setParent(PathNode parent) {
    this.parent = parent;
  }

  void addChild(PathNode child) {
    children.add(child);
  }

  /** Sets the value of the attribute name. */
  void setValue(String name, String value) {
    values.put(name, value);
  }

  /** Removes the attribute and the child elements called name. */
  void remove(String name) {
    values.remove(name);
    for (int i = children.size() - 1; i >= 0; i--) {
      if (children.get(i).name.equals(name)) {
        children.remove(i);
      }
    }
  }

  /** Marks the element complete: it is written with its end tag. */
  void close() {
    closed = true;
  }

  void appendTo(String indent, StringBuilder sb, boolean pretty) {
    if (pretty) {
      sb.append(indent);
    }
    sb.append('<').append(name);
    for (Map.Entry<String, String> e : values.entrySet()) {
      sb.append(' ').append(e.getKey()).append("=\"").append(StringUtils.escapeXml(e.getValue())).append('"');
    }
    if (closed && children.isEmpty()) {
      sb.append("/>");
      if (pretty) {
        sb.append('\n');
      }
      return;
    }
    sb.append('>');
    if (pretty) {
      sb.append('\n');
    }
    for (PathNode child : children) {
      child.appendTo(indent + "  ", sb, pretty);
    }
    if (closed) {
      if (pretty) {
        sb.append(indent);
      }
      sb.append("</").append(name).append('>');
      if (pretty) {
        sb.append('\n');
      }
    }
  }
}
