package LorbeVel;

/**
 * <p> Handles the setc element.
 */
public class SetElement extends XmlCopyDirective {
    static final ElementKey SET_KEY = new ElementKey("setc", "rsb:setc", "api:setc", "arc:setc");
    private String actionName = null;

	public SetElement(Element node) throws ElementException {
        super(node);
        this.actionName = SET_KEY.resolveName(node);
    }
    
    @Override
    public String getName() {
        return actionName;
    }
    
    /**
     * Uses the element's text when no value attribute is set, and an empty string when there is
     * neither.
     */
    @Override
    protected String evaluateValue(CallContext2 context) throws ODataException {
        String value = "";
        if (this.valueText == null && this.element != null) {
            value = this.element.getValue();
        } else if (valueText != null) {
            value = this.valueText;
        }
        return value;
    }
}
