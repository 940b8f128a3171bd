package LorbeVel;

import java.util.Vector;

/**
 * Tracks the open element stack while XML events stream through, and suppresses events from
 * elements matched by the exclusion rules according to matchMode.
 */
class ElementStackHandler extends XmlOutputWriter {
    private Vector elementStack;
    private Vector excludeRules;
    private TextBuffer3 textBuffer;
    private int matchMode;

    public ElementStackHandler(Object target, Object scratch) {
        super(target, scratch);
        this.elementStack = new Vector();
        this.excludeRules = new Vector();
        this.textBuffer = new TextBuffer3();
        try {
            reset();
        } catch (SshException ignored) {
        }
    }

    public void setExcludeRules(String excludeRules) {
        StringList2 tokens = new StringList2();
        splitInto(excludeRules, ",", tokens);
        this.excludeRules.clear();

        for(int i = 0; i < tokens.size(); ++i) {
            PathMatcher matcher = new PathMatcher();
            matcher.parse(tokens.get(i));
            this.excludeRules.add(matcher);
        }

    }

    public void setMatchMode(int mode) {
        this.matchMode = mode;
    }

    public int getDepth() {
        return this.elementStack.size();
    }

    public String lookupValue(String name) {
        this.scratchBuffer.clear();
        if (this.elementStack.size() > 0) {
            this.currentElement().appendName(name, this.scratchBuffer);
        }

        return this.scratchBuffer.getText();
    }

    public String writeToFile(String tableName, boolean bFlag) {
        this.scratchBuffer.clear();

        // With bFlag false the search starts at the parent, skipping the current element. The
        // first element from the inside out that matches the name stops the search.
        for(int i = bFlag ? this.elementStack.size() - 1 : this.elementStack.size() - 2; i >= 0; --i) {
            ElementState element = (ElementState)this.elementStack.get(i);
            if (element.matchesName(tableName, this.scratchBuffer)) {
                break;
            }
        }

        return this.scratchBuffer.getText();
    }

    public String resolveNameAt(String tableName, int index) {
        this.scratchBuffer.clear();

        for(int i = index; i >= 0; --i) {
            ElementState element = (ElementState)this.elementStack.get(i);
            if (element.matchesName(tableName, this.scratchBuffer)) {
                break;
            }
        }

        return this.scratchBuffer.getText();
    }

    public void collectNamespaces(StringList2 namespaces) {
        // Starts at the parent, so namespaces declared on the current element are not collected
        // here.
        for(int i = this.elementStack.size() - 2; i >= 0; --i) {
            ElementState element = (ElementState)this.elementStack.get(i);
            element.collect(namespaces, true);
        }

    }

    public ElementState currentElement() {
        if (this.elementStack.size() == 0) {
            return null;
        } else {
            return (ElementState)this.elementStack.lastElement();
        }
    }

    public ElementState elementAt(int index) {
        if (this.elementStack.size() == 0) {
            return null;
        } else {
            return (ElementState)this.elementStack.get(index);
        }
    }

    @Override
    public void reset() {
        super.reset();
        this.matchMode = 0;
    }


    private void collectAttributes(StringList2 names, StringList2 values) {
        int count = this.attributes.size();

        for(int i = 0; i < count; ++i) {
            TextBuffer3 sname = new TextBuffer3();
            XmlAttribute attribute = (XmlAttribute)this.attributes.get(i);
            String prefix = attribute.getPrefix();
            String localName = attribute.getName();
            String value = attribute.getValue();
            sname.setText(prefix);
            if (sname.length() > 0) {
                sname.append(":");
            }

            sname.append(localName);
            names.add(sname.getText());
            values.add(value);
        }
    }

    private void populateElement(ElementState element, String rawName) {
        StringList2 attrNames = new StringList2();
        StringList2 attrValues = new StringList2();
        element.setName(rawName);
        this.collectAttributes(attrNames, attrValues);

        for(int i = 0; i < attrNames.size(); ++i) {
            String attrName = attrNames.get(i);
            String attrValue = attrValues.get(i);
            if (hasPrefix(attrName, "xmlns")) {
                element.addNamespace(attrName, attrValue);
            } else {
                element.addAttribute(attrName, attrValue);
            }
        }

    }

    private boolean matchesExclusion(ElementState current) {
        int i;
        for(i = 0; i < this.excludeRules.size(); ++i) {
            // Every rule is updated with the parent and current element before any match test, so
            // rule state follows the whole path.
            ElementState parent = this.elementStack.size() < 2 ? null : (ElementState)this.elementStack.get(this.elementStack.size() - 2);
            ((PathMatcher)this.excludeRules.get(i)).updateMatch(parent, current);
        }

        // While text from an earlier match is held, no new match is tried; this keeps nested
        // matches from overwriting it.
        if (this.textBuffer.length() > 0) {
            return false;
        } else {
            for(i = 0; i < this.excludeRules.size(); ++i) {
                PathMatcher match = (PathMatcher)this.excludeRules.get(i);
                if (match.matches(current)) {
                    this.textBuffer.setText(match.getText());
                    return true;
                }
            }

            return false;
        }
    }

    private boolean processNext() {
        if (this.excludeRules.size() <= 0) {
            return false;
        } else {
            // With no rules, nothing is suppressed. Mode 0 suppresses events outside a match, mode
            // 1 suppresses them inside a match, and mode 2 and any other value suppress nothing.
            switch(this.matchMode) {
                case 0:
                    return this.textBuffer.length() == 0;
                case 1:
                    return this.textBuffer.length() > 0;
                case 2:
                    return false;
                default:
                    return false;
            }
        }
    }

    @Override
    protected void dispatchEvent(int type, String text, String prefix, String localName, String qname) {
        if (type == 1) {
            ElementState current = new ElementState();
            this.elementStack.add(current);
            current = this.currentElement();
            this.populateElement(current, localName);
            if (this.matchesExclusion(current)) {
                current.setMatched(true);
            }

            if (!this.processNext()) {
                this.handleEvent(type, text, prefix, localName, qname);
            }
        } else if (type == 2) {
            // The end event is dispatched before the element is popped, so handlers still see it
            // on the stack.
            if (!this.processNext()) {
                this.handleEvent(type, text, prefix, localName, qname);
            }

            ElementState current = this.currentElement();
            if (current.isComplete()) {
                this.textBuffer.clear();
            }

            this.elementStack.removeElementAt(this.elementStack.size() - 1);
        } else if (!this.processNext()) {
            this.handleEvent(type, text, prefix, localName, qname);
        }

    }
}
