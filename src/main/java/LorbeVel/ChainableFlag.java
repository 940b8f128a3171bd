package LorbeVel;

/**
 * Option whose flag setter returns itself so calls can be chained.
 */
interface ChainableFlag
    extends FluentOption
{
    public ChainableFlag setFlag(final boolean flag);
}
