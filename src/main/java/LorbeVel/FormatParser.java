package LorbeVel;

import java.util.Vector;

/**
 * Character state machine for format strings with bracketed formatters. Literal text and parsed
 * formatter items are collected into parts. States: 1 text, 2 escape in text, 3 after item dot, 4
 * after a quoted parameter, 5 inside parameters, 6 and 9 single and double quoted, 7 formatter
 * chain, 8 target name, 10 escape in quotes.
 */
public class FormatParser
{
    private String source;
    private FormatterItem current;
    private String name;
    private Vector params;
    private boolean hasFormatters;
    private Vector parts;
    private String staticValue;
    private int nesting;
    private Element context;
    private int savedState;
    private int state;
    private StringBuffer buffer;
    private int parenDepth;
    
    public FormatParser(final String source, final Element context) throws ElementException {
        this(source, context, false);
    }
    
    /**
     * With reRun set, finish is skipped so that more input can still be appended through parse;
     * the first evaluate then finishes it.
     */
    public FormatParser(final String source, final Element context, final boolean reRun) throws ElementException {
        this.source = "";
        this.current = null;
        this.name = "";
        this.params = new Vector();
        this.parts = new Vector();
        this.staticValue = "";
        this.nesting = 0;
        this.savedState = 1;
        this.state = 1;
        this.buffer = null;
        this.parenDepth = 0;
        this.hasFormatters = false;
        this.context = context;
        this.staticValue = "";
        this.buffer = new StringBuffer(source.length() + 32);
        this.parse(source);
        if (!reRun) {
            this.finish();
        }
    }
    
    public void parse(final String newPart) throws ElementException {
        // The source always keeps all input seen so far, so error messages quote the whole string.
        this.source += newPart;
        if (newPart.length() == 0) {
            return;
        }
        for (int i = 0; i < newPart.length(); ++i) {
            final char c = newPart.charAt(i);
            switch (c) {
                case '\'': {
                    // A quote only opens a quoted parameter at paren depth 0; inside nested parens
                    // it is kept as literal text.
                    if (this.state == 5) {
                        if (this.parenDepth == 0) {
                            this.buffer.setLength(0);
                            this.state = 6;
                            continue;
                        }
                        this.buffer.append('\'');
                        continue;
                    }
                    else if (this.state == 10) {
                        this.buffer.append('\'');
                        this.state = this.savedState;
                        continue;
                    }
                    else if (this.state == 6) {
                        // Quoted parameters are parsed as format strings again, so they can hold
                        // formatters of their own.
                        this.params.addElement(new FormatParser(this.buffer.toString(), this.context, false));
                        this.buffer.setLength(0);
                        this.state = 4;
                        continue;
                    }
                    break;
                }
                case '[': {
                    // The literal text before a bracket is flushed as its own part, which keeps
                    // part order the same as source order.
                    if (this.state == 1) {
                        this.hasFormatters = true;
                        if (this.buffer.length() > 0) {
                            this.parts.addElement(this.buffer.toString());
                        }
                        this.current = new FormatterItem();
                        this.buffer.setLength(0);
                        this.state = 8;
                        continue;
                    }
                    if (this.state == 2 && this.savedState == 1) {
                        this.buffer.append('[');
                        this.state = this.savedState;
                        continue;
                    }
                    // Nested brackets inside a target name are counted so that only the matching
                    // bracket closes the item.
                    if (this.state == 3 || this.state == 8) {
                        this.buffer.append('[');
                        ++this.nesting;
                        continue;
                    }
                    if (this.state == 7) {
                        throw new ElementException("rsb:format", "Malformed formatter, formatter name must be specified. Evaluating " + this.source, this.context);
                    }
                    break;
                }
                case ']': {
                    if (this.state == 7) {
                        final String part = this.buffer.toString().trim();
                        if (part.length() > 0) {
                            this.current.formatters.addElement(new ValueFormatter(part, this.params, newPart, this.context));
                        }
                        this.parts.addElement(this.current);
                        this.current = new FormatterItem();
                        this.params = new Vector();
                        this.buffer.setLength(0);
                        this.state = 1;
                        continue;
                    }
                    if (this.state == 3 || this.state == 8) {
                        // A bracket with no formatter chain, such as [name], still gets a default
                        // formatter.
                        if (this.nesting == 0) {
                            if (this.buffer.length() == 0) {
                                throw new ElementException("rsb:format", "Invalid formatter, attribute name must be specified.", this.context);
                            }
                            this.current.target = new FormatParser(this.buffer.toString().trim(), this.context, false);
                            this.current.formatters.addElement(new ValueFormatter(this.context, newPart));
                            this.parts.addElement(this.current);
                            this.current = new FormatterItem();
                            this.buffer.setLength(0);
                            this.state = 1;
                            continue;
                        }
                        --this.nesting;
                        this.buffer.append(']');
                        continue;
                    }
                    else {
                        if (this.state == 2 && this.savedState == 1) {
                            this.buffer.append(']');
                            this.state = this.savedState;
                            continue;
                        }
                        break;
                    }
                }
                case '\"': {
                    if (this.state == 5) {
                        if (this.parenDepth == 0) {
                            this.buffer.setLength(0);
                            this.state = 9;
                            continue;
                        }
                        this.buffer.append('\"');
                        continue;
                    }
                    else if (this.state == 10) {
                        this.buffer.append('\"');
                        this.state = this.savedState;
                        continue;
                    }
                    else if (this.state == 9) {
                        this.params.addElement(new FormatParser(this.buffer.toString(), this.context, false));
                        this.buffer.setLength(0);
                        this.state = 4;
                        continue;
                    }
                    break;
                }
                case '(': {
                    if (this.state == 7) {
                        this.name = this.buffer.toString().trim();
                        this.buffer.setLength(0);
                        this.state = 5;
                        continue;
                    }
                    // A paren straight after a target makes a function call: type 1 and the
                    // formatter name FUNC.
                    if ((this.state == 3 || this.state == 8) && this.nesting == 0) {
                        if (this.buffer.length() == 0) {
                            throw new ElementException("rsb:format", "Invalid formatter, class and function name must be specified.", this.context);
                        }
                        final String part = this.buffer.toString().trim();
                        this.current.type = 1;
                        this.current.target = new FormatParser(part, this.context, false);
                        this.buffer.setLength(0);
                        this.name = "FUNC";
                        this.state = 5;
                        continue;
                    }
                    else {
                        if (this.state == 5) {
                            this.buffer.append('(');
                            ++this.parenDepth;
                            continue;
                        }
                        break;
                    }
                }
                case ')': {
                    if (this.state == 5 && this.parenDepth == 0) {
                        String part = this.buffer.toString().trim();
                        // An empty parameter list is skipped, so f() passes no parameters instead
                        // of one empty one.
                        if (part.trim().length() > 0) {
                            this.params.addElement(new FormatParser(part, this.context, false));
                        }
                        this.current.formatters.addElement(new ValueFormatter(this.name, this.params, newPart, this.context));
                        this.name = "";
                        this.params = new Vector();
                        this.buffer.setLength(0);
                        this.state = 7;
                        continue;
                    }
                    if (this.state == 5) {
                        --this.parenDepth;
                        this.buffer.append(')');
                        continue;
                    }
                    if (this.state == 4) {
                        this.current.formatters.addElement(new ValueFormatter(this.name, this.params, newPart, this.context));
                        this.name = "";
                        this.params = new Vector();
                        // Once a quoted parameter has closed, only whitespace may come before the
                        // next comma or closing paren.
                        if (this.buffer.toString().trim().length() > 0) {
                            throw new ElementException("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + this.source, this.context);
                        }
                        this.buffer.setLength(0);
                        this.state = 7;
                        continue;
                    }
                    else {
                        break;
                    }
                }
                case '.': {
                    if (this.state == 8 && this.nesting == 0) {
                        if (this.buffer.length() == 0) {
                            throw new ElementException("rsb:format", "Invalid formatter, the item name is empty.", this.context);
                        }
                        // Only one dot split is allowed per item, so a.b.c fails here.
                        if (this.current.item != null) {
                            throw new ElementException("rsb:format", "Invalid formatter", this.context);
                        }
                        final String part = this.buffer.toString().trim();
                        this.current.item = new FormatParser(part, this.context, false);
                        this.buffer.setLength(0);
                        this.state = 3;
                        continue;
                    }
                    break;
                }
                case '|': {
                    if (this.state == 3 || this.state == 8) {
                        if (this.nesting == 0) {
                            if (this.buffer.length() == 0) {
                                throw new ElementException("rsb:format", "Invalid formatter, attribute name must be specified.", this.context);
                            }
                            final String part = this.buffer.toString().trim();
                            this.current.target = new FormatParser(part, this.context, false);
                            this.buffer.setLength(0);
                            this.state = 7;
                            continue;
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        if (this.state != 7) {
                            break;
                        }
                        final String part = this.buffer.toString().trim();
                        if (part.length() > 0) {
                            this.current.formatters.addElement(new ValueFormatter(part, this.params, newPart, this.context));
                        }
                        this.params = new Vector();
                        this.buffer.setLength(0);
                        this.state = 7;
                        continue;
                    }
                }
                case ',': {
                    if (this.state == 5) {
                        if (this.parenDepth == 0) {
                            this.params.addElement(new FormatParser(this.buffer.toString().trim(), this.context, false));
                            this.buffer.setLength(0);
                            this.state = 5;
                            continue;
                        }
                        this.buffer.append(',');
                        continue;
                    }
                    else {
                        if (this.state == 4) {
                            if (this.buffer.toString().trim().length() > 0) {
                                throw new ElementException("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + this.source, this.context);
                            }
                            this.buffer.setLength(0);
                            this.state = 5;
                            continue;
                        }
                        break;
                    }
                }
                case '\\': {
                    if (this.state == 1) {
                        // The escape state remembers where it came from, so after one character
                        // parsing goes back there.
                        this.savedState = this.state;
                        this.state = 2;
                        continue;
                    }
                    if (this.state == 6 || this.state == 9) {
                        this.savedState = this.state;
                        this.state = 10;
                        continue;
                    }
                    if (this.state == 2) {
                        this.state = this.savedState;
                        this.buffer.append('\\');
                        continue;
                    }
                    break;
                }
                case 'n': {
                    if (this.state == 2) {
                        this.buffer.append('\n');
                        this.state = this.savedState;
                        continue;
                    }
                    break;
                }
                case 'r': {
                    if (this.state == 2) {
                        this.buffer.append('\r');
                        this.state = this.savedState;
                        continue;
                    }
                    break;
                }
                case 't': {
                    if (this.state == 2) {
                        this.buffer.append('\t');
                        this.state = this.savedState;
                        continue;
                    }
                    break;
                }
            }
            // An escape that is not known keeps its backslash, so \x stays as the two characters.
            if (this.state == 2 || this.state == 10) {
                this.buffer.append("\\" + c);
                this.state = this.savedState;
            }
            else {
                this.buffer.append(c);
            }
        }
    }
    
    public String evaluate(final CallContext2 ec) throws ODataException {
        String value = "";
        if (this.buffer != null) {
            this.finish();
        }
        // With no execution context only static strings can be evaluated.
        if (ec == null && this.hasFormatters) {
            throw new ElementException("rsb:format", "Strings with formatters can only be evaluated at runtime.", this.context);
        }
        if (!this.hasFormatters) {
            return this.staticValue;
        }
        for (int i = 0; i < this.parts.size(); ++i) {
            final Object part = this.parts.elementAt(i);
            if (part instanceof String) {
                value += (String)part;
            }
            else {
                final String partvalue = ((FormatterItem)part).evaluate(ec, this.context);
                // A single formatter part returns its value as is, which may be null; among
                // several parts a null is skipped.
                if (this.parts.size() == 1) {
                    value = partvalue;
                }
                else {
                    if (partvalue == null) {
                        continue;
                    }
                    value += partvalue;
                }
            }
        }
        return value;
    }
    
    private void finish() throws ElementException {
        // Any open bracket, paren or quote at the end is an error. Because of this, the state 2
        // branch below never runs.
        if (this.state != 1) {
            throw new ElementException("rsb:format", "Malformed formatter. Evaluating " + this.source, this.context);
        }
        if (this.state == 2) {
            this.buffer.append('\\');
        }
        if (!this.hasFormatters) {
            // The static value is only kept for strings with no formatters; evaluate returns it
            // without looking at parts.
            this.staticValue = this.buffer.toString();
        }
        if (this.buffer.length() > 0) {
            this.parts.addElement(this.buffer.toString());
        }
        this.buffer = null;
    }
    
    @Override
    public String toString() {
        return this.source;
    }
    
    public boolean isFormatted() {
        return this.hasFormatters;
    }
}
