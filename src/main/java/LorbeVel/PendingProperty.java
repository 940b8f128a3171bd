package LorbeVel;

/**
 * A property of an entity type whose complex type is declared later in the metadata document:
 * it is resolved when the whole document has been read.
 */
class PendingProperty
{
    EntityDefinition entityType;
    PropertyDefinition property;
    /** The qualified name ("namespace.Name") of the complex type. */
    String typeName;
}
