package LorbeVel;

/**
 * A sequence of results, such as those of a script with several statements, walked with advance.
 */
interface ResultSequence
{
    boolean advance() throws ODataException;

    boolean isBatchResult();
}
