package LorbeVel;

/**
 * A script keyword under each of its prefixes, e.g. "script", "rsb:script", "api:script" and
 * "arc:script": gives the name an element uses for it, by the element's prefix.
 */
class ElementKey {
	private final String[] names;

	ElementKey(String... names) {
		this.names = names;
	}

	private static String prefixOf(String name) {
		int i = name == null ? -1 : name.indexOf(':');
		return i < 0 ? "" : name.substring(0, i);
	}

	/** The name of this keyword under the prefix ("" for none); the first name when there is no such prefix. */
	public String nameForPrefix(String prefix) {
		if (prefix == null)
			prefix = "";
		for (String n : names) {
			if (prefixOf(n).equals(prefix))
				return n;
		}
		return names[0];
	}

	public String getNameForPrefix(String prefix) {
		return nameForPrefix(prefix);
	}

	/** The name of this keyword under the prefix of the element's tag. */
	public String nameFor(Element element) {
		if (element == null)
			return names[0];
		return nameForPrefix(prefixOf(element.getTagName()));
	}

	public String getName(Element element) {
		return nameFor(element);
	}

	public String getTagName(Element element) {
		return nameFor(element);
	}

	public String labelFor(Element element) {
		return nameFor(element);
	}

	public String keyFor(Element element) {
		return nameFor(element);
	}

	public String nameOf(Element element) {
		return nameFor(element);
	}

	public String lookup(Element element) {
		return nameFor(element);
	}

	public String resolve(Element element) {
		return nameFor(element);
	}

	public String resolveName(Element element) {
		return nameFor(element);
	}

	/** Whether the tag name is one of the names of this keyword. */
	public boolean matches(String tagName) {
		for (String n : names) {
			if (n.equals(tagName))
				return true;
		}
		return false;
	}

	/** local under the prefix of name: qualify("rsb:script", "call") is "rsb:call", qualify("script", "call") is "call". */
	public static String qualify(String name, String local) {
		String p = prefixOf(name);
		return p.length() == 0 ? local : p + ":" + local;
	}

	public static String formatLabel(String name, String local) {
		return qualify(name, local);
	}
}
