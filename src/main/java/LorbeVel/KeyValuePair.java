package LorbeVel;

/**
 * One name=value pair of a connection-string-like text (see SemicolonStringReader).
 */
class KeyValuePair {
    final String name;
    final String value;

    KeyValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
