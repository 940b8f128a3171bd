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

    //
    // Constructors
    public ParseState3() {
    } // constructor

    public ParseState3(ElementHolder schemaElement) {
        schema = schemaElement;
    } // constructor
}
