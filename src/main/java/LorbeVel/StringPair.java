package LorbeVel;

/**
 * Two strings kept together: for an entity, its schema namespace (key) and its entity type
 * name (value).
 */
class StringPair {
  String key;
  String value;
}
