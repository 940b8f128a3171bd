package LorbeVel;

/**
 * The context a DataSection is rendered into; it is passed on to the section's listeners as given.
 */
interface RenderContext {
}
