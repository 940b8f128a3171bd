package LorbeVel;

/**
 * The info element of a script section (rsb:info, api:info, arc:info): its attributes give the
 * title, description, default prefix, the users and roles allowed and other attributes set on
 * every run; its "attr" children declare the columns and its "input" children the inputs.
 */
class InfoElement {

	static final ElementKey INFO_TYPE = new ElementKey("info", "rsb:info", "api:info", "arc:info");

	private final ScriptInfo info;

	public InfoElement(Element element) throws ElementException {
		String name = INFO_TYPE.nameFor(element);
		String path = element.source == null ? null : element.source.path;
		info = new ScriptInfo(name, TextUtil.normalize(path));
		for (XmlAttribute attr : element.attributes) {
			String key = attr.getName();
			String value = attr.getValue();
			if (key.equals("title"))
				info.title = value;
			else if (key.startsWith("desc"))
				info.description = value;
			else if (key.equals("defaultprefix"))
				info.setDefaultPrefix(value);
			else if (key.equals("users"))
				info.restrictUsers = value;
			else if (key.equals("roles"))
				info.restrictRoles = value;
			else if (key.equals("methods"))
				info.setMethods(value);
			else {
				info.builtinNames.addElement(key);
				info.builtinValues.addElement(value);
			}
		}
		for (Element child : element.getChildren()) {
			String tag = child.getTagName();
			String local = tag.indexOf(':') >= 0 ? tag.substring(tag.indexOf(':') + 1) : tag;
			if (local.equals("attr") || local.equals("column")) {
				ColumnDef column = new ColumnDef();
				for (XmlAttribute attr : child.attributes) {
					if (attr.getName().equals("name"))
						column.name = attr.getValue();
					else if (attr.getName().equals("alias") || attr.getName().equals("columnalias"))
						column.alias = attr.getValue();
					else if (attr.getName().endsWith("type"))
						column.type = attr.getValue();
					else
						column.attributes.put(attr.getName(), attr.getValue());
				}
				if (column.name == null)
					throw new ElementException(name, "A column of " + name + " has no name.", child);
				info.columnItems.addElement(column);
			} else if (local.equals("input")) {
				ScriptInfo.Input input = null;
				for (XmlAttribute attr : child.attributes) {
					if (attr.getName().equals("name"))
						input = new ScriptInfo.Input(attr.getValue());
				}
				if (input == null)
					throw new ElementException(name, "An input of " + name + " has no name.", child);
				for (XmlAttribute attr : child.attributes) {
					if (attr.getName().equals("required"))
						input.required = "true".equalsIgnoreCase(attr.getValue());
					else if (attr.getName().equals("default"))
						input.defaultValue = attr.getValue();
				}
				info.inputs.addElement(input);
			} else {
				throw new ElementException(name, tag + " can not be used in " + name + ".", child);
			}
		}
	}

	public ScriptInfo getInfo() {
		return info;
	}
}
