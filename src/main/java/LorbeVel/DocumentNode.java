package LorbeVel;

import java.util.Vector;

/**
 * A member of a JSON document as a linked tree: its name, its value (the text of a string,
 * number or boolean; the JSON of an object or array), its first child and its next sibling.
 * Built from the node a DocumentReader has selected, with the members after it as siblings.
 */
class DocumentNode {
  private static final int OBJECT = 0;
  private static final int ARRAY = 1;

  private final String name;
  private final String value;
  private final DocumentNode firstChild;
  private DocumentNode nextSibling;

  private DocumentNode(String name, String value, DocumentNode firstChild) {
    this.name = name == null ? "" : name;
    this.value = value == null ? "" : value;
    this.firstChild = firstChild;
  }

  /**
   * The node reader has selected, linked to the members after it in its parent; null when
   * nothing is selected.
   */
  static DocumentNode of(DocumentReader reader) {
    String path = reader.getPath();
    String selected = reader.getName();
    int slash = path.lastIndexOf('/');
    if ((slash <= 0) || (!reader.moveTo(path.substring(0, slash)))) {
      return null;
    }
    DocumentNode node = build(reader.getNodes());
    reader.moveTo(path);
    while ((node != null) && (!node.name.equals(selected))) {
      node = node.nextSibling;
    }
    return node;
  }

  private static DocumentNode build(Vector nodes) {
    DocumentNode first = null;
    DocumentNode last = null;
    for (int i = 0; i < nodes.size(); i++) {
      JsonPathNode n = (JsonPathNode) nodes.get(i);
      DocumentNode children = null;
      if ((n.tokenType == OBJECT) || (n.tokenType == ARRAY)) {
        DocumentReader inner = new DocumentReader(null, null);
        inner.setInput(n.getValue());
        inner.parse();
        if (inner.moveTo("/json")) {
          children = build(inner.getNodes());
        }
      }
      DocumentNode node = new DocumentNode(n.getName(), n.getValue(), children);
      if (last == null) {
        first = node;
      }
      else {
        last.nextSibling = node;
      }
      last = node;
    }
    return first;
  }

  String getName() {
    return this.name;
  }

  String getValue() {
    return this.value;
  }

  DocumentNode getFirstChild() {
    return this.firstChild;
  }

  DocumentNode getNextSibling() {
    return this.nextSibling;
  }
}
