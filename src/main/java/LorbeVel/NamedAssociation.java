package LorbeVel;

/**
 * Marker interface that adds no members to BaseAssociation.
 */
public interface NamedAssociation extends BaseAssociation
  {
  }
