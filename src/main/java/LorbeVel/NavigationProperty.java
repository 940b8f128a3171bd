package LorbeVel;

import java.util.Comparator;
import java.util.Vector;

/**
 * A navigation property of an entity type in OData metadata. Version 4 metadata gives its type
 * directly ("Collection(X)" for a collection); version 3 metadata gives the association and the
 * roles, from which the type and multiplicity are resolved. As a comparator it orders navigation
 * properties by name, ignoring case.
 */
public class NavigationProperty implements Comparator {
	public String name = "";
	/** The target entity type, qualified or resolved to its bare name (see typeNamespace). */
	public String type;
	/** The namespace of type when type holds a bare name. */
	public String typeNamespace;
	public boolean isCollection;
	public boolean nullable = true;
	public boolean containsTarget;
	public String partner;
	public String relationship;
	public String fromRole;
	public String toRole;
	/** The referential constraints (ParseState3) of the navigation. */
	public Vector constraints;

	@Override
	public int compare(Object obj1, Object obj2) {
		return ((NavigationProperty) obj1).name.compareToIgnoreCase(((NavigationProperty) obj2).name);
	}
}
