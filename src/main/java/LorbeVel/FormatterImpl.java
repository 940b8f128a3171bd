package LorbeVel;

/**
 * Adds no members; all behavior comes from AbstractFormatter.
 */
public class FormatterImpl extends AbstractFormatter implements Formatter {}
