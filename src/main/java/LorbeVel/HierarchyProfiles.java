package LorbeVel;

/**
 * The connection hierarchies shipped as resources, each read from
 * /resources/(name without its first character).json; this build ships none.
 */
final class HierarchyProfiles {
    static final String[] RESOURCE_HIERARCHIES = new String[0];

    private HierarchyProfiles() {
    }
}
