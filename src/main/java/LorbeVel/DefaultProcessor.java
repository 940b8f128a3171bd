package LorbeVel;

/**
 * Adds no behaviour to AbstractProcessor.
 */
public class DefaultProcessor extends AbstractProcessor {
}
