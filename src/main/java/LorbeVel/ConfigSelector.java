package LorbeVel;

/**
 * Picks configuration by the conditions it is given.
 */
interface ConfigSelector
{
    /** The labels (name and description) that apply to the connection source and its properties. */
    Labeled2 select(SchemaAccess source, Parameters props) throws ODataException;
}
