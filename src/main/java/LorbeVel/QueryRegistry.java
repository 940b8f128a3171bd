package LorbeVel;

/**
 * Maps names to registered entries (session-wide objects such as property holders).
 */
public interface QueryRegistry {
    void register(String name, RegistryEntry entry);

    RegistryEntry lookup(String name);

    void clear();
}
