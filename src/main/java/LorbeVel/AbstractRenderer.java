package LorbeVel;

/**
 * A context (with the default transformer hooks) that writes a load statement as SQL text.
 */
abstract class AbstractRenderer extends ConnectionContext
{
    public abstract String render(AbstractLoadStatement statement) throws Exception;
}
