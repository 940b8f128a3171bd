package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Renders the attributes of an item as RSS elements: "rss:title" as &lt;title&gt;, other prefixed
 * names as they are (e.g. &lt;dc:creator&gt;), one element per value; names starting with "_" are
 * internal and left out. An item (not the channel) is wrapped in &lt;item&gt;. When expanded, the
 * attributes of the item's child items are written too.
 */
class ElementWriter {
	/** Whether the attributes of child items are written too. */
	boolean expanded = true;

	private final Hashtable namespaceDecls;
	private final boolean channel;
	private final AttributeItem item;

	ElementWriter(Hashtable namespaceDecls, boolean channel, AttributeItem item) {
		this.namespaceDecls = namespaceDecls;
		this.channel = channel;
		this.item = item;
	}

	String render() {
		StringBuilder sb = new StringBuilder();
		if (!channel)
			sb.append("<item>");
		Vector names = item.matchNames("*:*", expanded);
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			if (name.startsWith("_"))
				continue;
			int colon = name.indexOf(':');
			String prefix = colon < 0 ? "" : name.substring(0, colon);
			String tag = prefix.equals("rss") || prefix.length() == 0 ? name.substring(colon + 1) : name;
			String decl = "";
			if (prefix.length() > 0 && !prefix.equals("rss") && namespaceDecls.get(prefix) == null) {
				String uri = item.getNamespaceUri(prefix);
				if (uri != null)
					decl = " xmlns:" + prefix + "=\"" + ItemUtils.escapeXml(uri) + "\"";
			}
			Vector values = item.getValues(name, expanded);
			for (int j = 0; values != null && j < values.size(); j++) {
				Object v = values.elementAt(j);
				if (v == null)
					continue;
				sb.append('<').append(tag).append(decl).append('>');
				sb.append(ItemUtils.escapeXml(v.toString()));
				sb.append("</").append(tag).append(">\n");
			}
		}
		if (!channel)
			sb.append("</item>\n");
		return sb.toString();
	}
}
