package LorbeVel;

import java.util.Hashtable;

/**
 * One resource listed in an OData service document: a collection (entity set), singleton or
 * function import, with its name, title, URL relative to the service root (href) and other
 * attributes.
 */
class FeedEntry {
  String name = "";
  String title = "";
  String href = "";
  /** EntitySet, Singleton or FunctionImport. */
  String kind = "EntitySet";
  Hashtable<String, String> attributes = new Hashtable<String, String>();
}
