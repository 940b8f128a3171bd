package LorbeVel;

/**
 * The one row of a variable or session function result: its values by column name.
 */
final class VariableHolder extends FeedItemWrapper
{
    VariableHolder()
    {
        super(new AttributeItem(), true);
    }
}
