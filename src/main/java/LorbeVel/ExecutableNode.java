package LorbeVel;

/**
 * A script directive that runs in a call context, as the other directives do.
 */
interface ExecutableNode extends ThrowingConsumer {
}
