package LorbeVel;

/**
 * An Association of OData 2/3 metadata: its name, its two ends, and its referential constraint
 * (the holder's state, whose schema is this association).
 */
public class AssociationInfo extends ElementHolder {
}
