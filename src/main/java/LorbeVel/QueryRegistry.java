package LorbeVel;

/**
 * Maps names to query languages.
 */
public interface QueryRegistry {
    void register(String name, QueryLanguage queryLanguage);

    QueryLanguage lookup(String name);

    void clear();
}
