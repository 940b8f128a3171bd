package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Adds generated row id attributes while writing XML. Mode 0 writes none, 1 keeps one counter per
 * element name, 2 keeps a root counter and a child counter.
 */
public class RowCountingXmlWriter extends XmlWriterBase {
	private boolean enabled;
	private String idColumn;
	private String rootPath;
	private String rootName;
	private int mode;
	private String separator;
	private int[] counts;
	private String[] names;
	private Hashtable<String, Integer> indexes;
	public RowCountingXmlWriter(ConfigSession context) throws ODataException {
		super(context);
		this.enabled = true;
		this.idColumn = "_id";
		this.rootPath = "";
		this.rootName = null;
		this.mode = 0;
		this.separator = ":";
		// Starting capacity of 12 counters; mode 1 doubles it as more element names appear.
		this.counts = new int[12];
		this.names = new String[12];
		this.indexes = new Hashtable<String, Integer>();
	}
	@Override
	public void writeHeaders(ArrayList<String> columns) throws ODataException {
		super.writeHeaders(columns);
	}
	public void setEnabled(boolean value) {
		this.enabled = value;
	}
	public void setIdColumn(String value) {
		if (!StringUtils.isEmpty(value)) {
			this.idColumn = value;
		}
	}
	public void setRootPath(String value) {
		if (!StringUtils.isEmpty(value)) {
			this.rootPath = this.normalizePath(value, true);
			// 47 is the character code of '/', so rootName is the last path segment.
			this.rootName = this.rootPath.substring(this.rootPath.lastIndexOf(47) + 1);
		}
	}
	public void setMode(String value) {
		String name = value.toUpperCase();
		if (name.toUpperCase().equals("RELATIONAL")) {
			this.mode = 2;
		} else {
			if (name.toUpperCase().equals("FLATTENEDDOCUMENTS")) {
				this.mode = 1;
			} else {
				this.mode = 0;
			}
		}
	}
	public void setSeparator(String value) {
		this.separator = value;
	}
	/**
	 * Null when disabled or in mode 0; otherwise shares the live arrays instead of copying them.
	 */
	public RowCounters getCounters() {
		if (!this.enabled) {
			return null;
		}
		if (this.mode == 2) {
			return new RowCounters(this.counts, null, null);
		}
		if (this.mode == 1) {
			return new RowCounters(this.counts, this.names, this.indexes);
		}
		return null;
	}
	public void setCounters(RowCounters value) {
		if (!this.enabled) {
			return;
		}
		if (this.mode == 2) {
			this.counts = value.counts;
		} else if (this.mode == 1) {
			this.counts = value.counts;
			this.names = value.names;
			this.indexes = value.indexes;
		}
	}
	@Override
	public void openDocument(String encoding) {
		// The first failure is kept in error and every later call does nothing, so one bad write
		// stops the rest of the output.
		if (this.error != null) {
			return;
		}
		try {
			super.openDocument(encoding);
		} catch (Exception e) {
			this.error = e;
		}
	}
	@Override
	public void closeElement(String prefix, String namespace, String localName, boolean popNamespaces) {
		if (this.error != null) {
			return;
		}
		try {
			super.closeElement(prefix, namespace, localName, popNamespaces);
			if (!this.node.isOpen()) {
				// In relational mode, closing the root path element advances counts[0], the root
				// row number.
				if (this.mode == 2 && this.content.toString().equals(this.rootPath)) {
					int[] counts = this.counts;
					int n = 0;
					++counts[n];
				}
				return;
			}
			if (this.enabled) {
				String key;
				// The first row at the root gets id 1, taken from the override for "/" + idColumn
				// when one is set.
				if (this.atRoot && this.counts[0] <= 0) {
					if (this.mode == 1) {
						if (!this.indexes.containsKey(this.node.getName())) {
							this.indexes.put(this.node.getName(), 0);
							this.names[0] = "xml" + this.separator + this.idColumn;
						}
						this.counts[0] = 1;
					} else {
						this.counts[0] = 1;
					}
					key = "/" + this.idColumn;
					if (this.overrides.containsKey(key)) {
						this.node.setAttribute(key, (String)this.overrides.get(key), "1");
					} else {
						this.node.setAttribute(key, "xml" + this.separator + this.idColumn, "1");
					}
				} else if (this.mode == 2) {
					// Only a top-level element, whose path equals its own name, gets a row id.
					if (this.node.isOpen() && this.path.length() == this.node.getName().length()) {
						key = this.path.toString();
						if (!StringUtils.isEmpty(this.rootName)) {
							String rootKey = key + "/" + this.rootName + this.idColumn;
							if (this.overrides.containsKey(rootKey)) {
								this.node.setAttribute(rootKey, (String)this.overrides.get(rootKey), StringUtils.intText(this.counts[0]));
							} else {
								this.node.setAttribute(rootKey, this.rootName + this.idColumn, StringUtils.intText(this.counts[0]));
							}
						}
						int[] counts2 = this.counts;
						int n2 = 1;
						++counts2[n2];
						String xpath = key + "/" + this.idColumn;
						if (this.overrides.containsKey(xpath)) {
							this.node.setAttribute(xpath, (String)this.overrides.get(xpath), StringUtils.intText(this.counts[1]));
						} else {
							this.node.setAttribute(xpath, this.idColumn, StringUtils.intText(this.counts[1]));
						}
					}
				} else if (this.mode == 1 && this.path.length() == this.node.getName().length()) {
					int index;
					if (!this.indexes.containsKey(this.node.getName())) {
						index = this.indexes.size();
						this.indexes.put(this.node.getName(), index);
						// indexes.size() is one larger than index here, so the copy loop in
						// growCounters covers every earlier slot.
						if (index >= this.counts.length) {
							this.growCounters();
						}
						this.counts[index] = 0;
						this.names[index] = this.node.getName().substring(this.node.getName().lastIndexOf(47) + 1) + this.separator + this.idColumn;
					} else {
						index = this.indexes.get(this.node.getName());
					}
					int[] counts3 = this.counts;
					++counts3[index];
					key = this.path.toString() + "/" + this.idColumn;
					if (this.overrides.containsKey(key)) {
						this.node.setAttribute(key, (String)this.overrides.get(key), StringUtils.intText(this.counts[index]));
					} else {
						this.node.setAttribute(key, this.names[index], StringUtils.intText(this.counts[index]));
					}
				}
			}
		} catch (Exception e) {
			this.error = e;
		}
	}
	@Override
	public void openElement(String prefix, String namespace, String qname, boolean push) {
		if (this.error != null) {
			return;
		}
		try {
			super.openElement(prefix, namespace, qname, push);
		} catch (Exception e) {
			this.error = e;
		}
	}
	private void growCounters() {
		// Doubles capacity, for example 12 to 24; the entry at the newest index is set by the
		// caller afterwards.
		int newCount = this.counts.length * 2;
		int[] counters = new int[newCount];
		String[] names = new String[newCount];
		int i = 0;
		while (i < this.indexes.size() - 1) {
			counters[i] = this.counts[i];
			names[i] = this.names[i];
			++i;
		}
		this.counts = counters;
		this.names = names;
	}
	/**
	 * Returns the first item when the value is a list, and null when the name or its index is
	 * missing.
	 */
	public String getValueByName(String name) {
		if (this.node.getAttributes().containsKey(name)) {
			Vector values = this.node.getValues();
			if (values.size() > 0) {
				int index = this.node.getAttributes().get(name);
				if (index < values.size()) {
					if (values.get(index) instanceof Vector) {
						return (String)((Vector)values.get(index)).get(0);
					}
					return (String)values.get(index);
				}
			}
		}
		return null;
	}
}
