package LorbeVel;

class ElementException extends ODataException {

    /**
     * Returns an empty string when the element, its context or its path is missing. Otherwise it
     * returns a suffix with the file and a line relative to the context's base line, e.g.
     * lineNumber 42 with baseLine 40 gives "Line: 2".
     */
    public static String describe (final Element element) {
        String value = "";
        if ((element != null) && (element.context != null) && (element.context.path != null)) {
            value = "\n File: " +
                ItemUtils.formatPath (element.context.path) + "\n Line: " +
                (element.lineNumber - element.context.baseLine);
        }
        return value;
    }

    String file = "";
    int line = 0;
    Element element;

    public ElementException (final String reason, final String message, final Element element) {
        super (reason, message, describe (element));
        // A null path still sets file and line here, because only the element and its context are
        // checked, unlike describe.
        if ((element != null) && (element.context != null)) {
            this.file = ItemUtils.formatPath (element.context.path);
            this.line = element.lineNumber - element.context.baseLine;
        }
        this.element = element;
    }

}
