package LorbeVel;

/**
 * Priority of a NameMatcher; matchers are ordered by its value.
 */
enum DefaultScope {
  DEFAULT(0);

  private final int value;

  DefaultScope(int value) {
    this.value = value;
  }

  int getValue() {
    return value;
  }
}
