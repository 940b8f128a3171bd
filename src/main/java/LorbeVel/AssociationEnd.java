package LorbeVel;

/**
 * One end of an association in OData (version 2/3) metadata: its role, the entity type it
 * points to and its multiplicity ("1", "0..1" or "*").
 */
class AssociationEnd {
	public String role;
	public String type;
	public String multiplicity;
}
