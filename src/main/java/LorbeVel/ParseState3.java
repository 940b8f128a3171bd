package LorbeVel;

/**
 * <p>
 * ParseState Structure
 * </p>
 * <p>
 * A holder of the current parse state.
 * </p>
 */
public class ParseState3 {
    //
    // Instance Members
    public String name = "", value = "", type = "", format = "";

    /**
     * Schema and definition stay null unless they are set. The string fields start empty, not
     * null.
     */
    public ElementHolder schema = null;
    public NavigationProperty definition = null;
    public String prefix = "", suffix = "";

    /**
     * A referential constraint: in OData 4 the Property and ReferencedProperty of a
     * NavigationProperty; in OData 2/3 the principal and dependent roles and properties of an
     * Association (then schema is that association).
     */
    public String property = "", referencedProperty = "";
    public String principalRole = "", principalProperty = "";
    public String dependentRole = "", dependentProperty = "";
    public NavigationProperty navigationProperty = null;

    //
    // Constructors
    public ParseState3() {
    } // constructor

    public ParseState3(ElementHolder schemaElement) {
        schema = schemaElement;
    } // constructor
}
