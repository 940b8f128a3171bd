package LorbeVel;

import java.util.Enumeration;

/**
 * Checks that an item, or an attribute of an item, exists and holds a non-empty value, failing
 * with a config error otherwise.
 */
public class RequiredSettingValidator implements ExecutableNode {
	static final ElementKey VALIDATE_TAGS = new ElementKey("validate", 
			"rsb:validate", 
			"api:validate", 
			"arc:validate", 
			"assert");
	private String name = null;
	protected FormatParser itemRule = null;
	protected FormatParser attrRule = null;
	protected FormatParser codeRule = null;
	protected FormatParser messageRule = null;
	protected Element owner = null;

	public RequiredSettingValidator(Element owner) throws ElementException {
		this.owner = owner;
		name = VALIDATE_TAGS.lookup(owner);

		// Attribute names are matched case-insensitively, and prefixes are accepted ("attr…",
		// "desc…", "mes…"); any other name fails construction.
		for (Enumeration enumeration = this.owner.attributes.elements(); enumeration.hasMoreElements();) {
			XmlAttribute attribute = (XmlAttribute) enumeration.nextElement();
			String attrName = attribute.getName();
			String value = attribute.getValue();
			String key = attrName.toLowerCase();
			if (key.equals("item")) {
				itemRule = new FormatParser(value, this.owner);
			}
			else if (key.startsWith("attr")) {
				attrRule = new FormatParser(value, this.owner);
			}
			else if (key.equals("code")) {
				codeRule = new FormatParser(value, this.owner);
			}
			else if (key.startsWith("desc") || key.startsWith("mes")) {
				messageRule = new FormatParser(value, this.owner);
			}
			else {
				throw new ElementException(getName(), "Unknown attribute " + key + ".", this.owner);
			}
		}
		// At least one of item or attr is required.
		if ((attrRule == null) && (itemRule == null)) {
			throw new ElementException(getName(), "Attribute 'item' or 'attr' must be specified for " + getName()
					+ ".", this.owner);
		}
	}

	public void accept(CallContext2 context) throws ODataException {
		context.enter(owner.tagName);
		context.push(this);
		try {
			checkSetting(this, context);
		} catch (ConnectorException ex) {
			// The error is reported to the context and then rethrown; pop runs in every case.
			context.error(this, ex);
			throw ex;
		} finally {
			context.pop(this);
		}
	}

	public static void checkSetting(RequiredSettingValidator validator, CallContext2 context) throws ODataException {
		boolean valid = true;
		String value = "";
		String itemName = "";
		AttributeItem element = null;

		if (validator.itemRule != null) {
			itemName = validator.itemRule.evaluate(context);
			element = context.getElement(itemName);
		}
		if (validator.attrRule != null) {
			value = validator.attrRule.evaluate(context);
			// An attr of the form "item.attr" names its own item and overrides the item rule; with
			// no dot and no item rule, the current element is used.
			int dot = value.indexOf('.');
			if (dot >= 0) {
				itemName = value.substring(0, dot);
				element = context.getElement(itemName);
				value = value.substring(dot + 1);
			}
			else if (validator.itemRule == null) {
				element = context.getCurrentElement();
			}
		}
		if (valid && (element == null)) {
			valid = false;
		}

		if (valid && !PathUtil.isEmpty(value)) {
			// The attribute must exist and its value must be non-empty.
			if (valid && (element.countValues(value) <= 0)) {
				valid = false;
			}
			if (valid) {
				valid = !PathUtil.isEmpty(element.getValue(value));
			}
		}
		if (!valid) {
			String code = validator.getName();
			if (validator.codeRule != null) {
				code = validator.codeRule.evaluate(context);
			}
			String prefix = "The ";
			String label;
			// The default message names the attribute if there is one, or else the item.
			if (PathUtil.isEmpty(value)) {
				label = prefix + itemName;
			}
			else {
				label = prefix + value;
			}
			String message = label + " setting is required.";
			if (validator.messageRule != null) {
				message = validator.messageRule.evaluate(context);
			}
			throw new ElementException(code, message, validator.owner);
		}
	}

	public String getName() {
		return name;
	}
}
