package LorbeVel;

/**
 * Told when a DataSection is rendered: the feature checker in use, the render arguments and the
 * context the section is rendered into.
 */
interface SectionListener {

    void render(FeatureChecker featureChecker, int kind, String name, int size, int offset, int count,
            RenderContext context);
}
