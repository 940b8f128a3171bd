package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Turns JSON parse events into rows, adding id columns and flattened keys according to the output
 * mode, flatten types and parent-tables mode.
 */
public class JsonXmlHandler extends JsonPathWriter {
	private boolean addIds = true;
	private String idName = "_id";
	private int parentTablesMode = 0;
	private String keySeparator = ":";
	private String parentKey = null;
	/**
	 * 0 is the default mode, 1 is FLATTENEDDOCUMENTS and 2 is RELATIONAL; parent-tables mode
	 * survives initPaths only in mode 1.
	 */
	private int outputMode = 0;
	private boolean objectsMode = false;
	private boolean objectsWithValuesMode = false;
	private boolean arraysMode = false;
	private String rootKey = "json";
	private boolean finished = false;
	private Hashtable<String, String> usedKeys = new Hashtable();
	private Hashtable<String, String> renames = new Hashtable();
	private ArrayList<String> keyList = new ArrayList();
	private ArrayList<String> relationKeys = new ArrayList();
	/**
	 * Key prefix built in parent-tables mode; pathMarks keeps the length before each push so
	 * popPath2 can undo exactly one segment.
	 */
	protected StringBuilder keyPath = new StringBuilder(1024);
	private IntStack2 pathMarks = new IntStack2(64);
	private Hashtable<String, String> pathToIndex = new Hashtable();
	private Hashtable<String, String> arrayIndex = new Hashtable();
	private boolean escaped = false;

	/**
	 * The repeat element (the row path) of the reader: set from the paths given, or, when none
	 * are given, chosen while reading (setPath makes a path a record path of the reader); its
	 * columns go to the open record.
	 */
	private final RepeatElement repeatElement = new RepeatElement();

	private final class RepeatElement {
		private String chosen = null;

		void setPath(String path) {
			if (!rootPaths.contains(path))
				rootPaths.add(path);
			this.chosen = path;
		}

		/** Whether a row path is known: given, or chosen while reading. */
		boolean isSet() {
			return !finished || this.chosen != null;
		}

		/** The path of the open record, else the chosen path ("" when none). */
		String getPath() {
			if (pathBuilder.isInRecord())
				return pathBuilder.getPath();
			return this.chosen == null ? "" : this.chosen;
		}

		/** A value under the column name of its path with the prefix in front. */
		void addColumnValue(String path, String prefix, String type, String value) {
			String name = pathBuilder.nameOf(path);
			if (name != null)
				addColumnPath(path, (prefix == null ? "" : prefix) + name, value);
		}

		/** A value under the given column name; outside a record there is no row to take it. */
		void addColumnPath(String path, String name, String value) {
			if (!pathBuilder.isInRecord())
				return;
			flatStore.getValues().put(name, path);
			pathBuilder.addNamedValue(path, name, value);
		}
	}

	public JsonXmlHandler(ConfigSession session) throws ConnectorException {
		super(session);
	}

	@Override
	public void initPaths(ArrayList<String> paths) throws ODataException {
		super.initPaths(paths);
		// An empty path list switches to auto-detection: repeat paths are cleared and the finished
		// flag lets onStartElement choose the repeat element.
		if (paths.size() == 0) {
			this.repeatPaths.clear();
			this.finished = true;
		}
		this.usedKeys.clear();
		if (this.outputMode != 1) {
			this.parentTablesMode = 0;
		}
	}

	public ArrayList<String> configureParser() {
		if (this.keyList == null) {
			this.keyList = new ArrayList();
		}
		// The list is filled from usedKeys only once; later calls return the same list even if
		// more keys were recorded.
		if (this.keyList.size() == 0) {
			Enumeration keys = this.usedKeys.keys();
			while (keys.hasMoreElements()) {
				this.keyList.add((String) keys.nextElement());
			}
		}
		return this.keyList;
	}

	public Hashtable<String, String> popPath() {
		return this.renames;
	}

	public ArrayList<String> getRelationKeys() {
		return this.relationKeys;
	}

	public Hashtable<String, String> getArrayIndex() {
		return this.arrayIndex;
	}

	public boolean isEscaped() {
		return this.escaped;
	}

	public void setAddIds(boolean addIds) {
		this.addIds = addIds;
	}

	public void tryRecordPath(String idName) {
		if (StringUtils.isNullOrEmpty(idName)) {
			return;
		}
		this.idName = idName;
	}

	public void findRepeatPath(String mode) {
		if (mode.toUpperCase().equals("PARENTTABLES")) {
			this.parentTablesMode = 1;
		} else {
			this.parentTablesMode = 0;
		}
	}

	public void setKeySeparator(String keySeparator) {
		this.keySeparator = keySeparator;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public void resolveParentKey(String path) {
		// A parent key that is already set is never replaced; an empty path leaves it unchanged.
		if ((StringUtils.isNullOrEmpty(path)) || (!StringUtils.isNullOrEmpty(this.parentKey))) {
			return;
		}
		ArrayList segments = DataRequest.splitPath(normalizePath(path, this.trimText), this.trimText, false);
		if (segments.isEmpty()) {
			this.parentKey = "";
		} else {
			this.parentKey = ((String) segments.get(segments.size() - 1));
		}
	}

	public void setOutputMode(String mode) {
		String upper = mode.toUpperCase();
		if (upper.equals("RELATIONAL")) {
			this.outputMode = 2;
		} else if (upper.equals("FLATTENEDDOCUMENTS")) {
			this.outputMode = 1;
		} else {
			this.outputMode = 0;
		}
	}

	public void setFlattenTypes(String flattenTypes) {
		this.objectsMode = false;
		this.objectsWithValuesMode = false;
		this.arraysMode = false;
		if (flattenTypes == null) {
			return;
		}
		// OBJECTS and OBJECTSWITHVALUES exclude each other, so the last one listed wins; ARRAYS
		// can be combined with either.
		for (String type : StringUtils.split(flattenTypes.toUpperCase(), ",")) {
			if (type.equals("OBJECTS")) {
				this.objectsMode = true;
				this.objectsWithValuesMode = false;
			} else if (type.equals("OBJECTSWITHVALUES")) {
				this.objectsWithValuesMode = true;
				this.objectsMode = false;
			} else if (type.equals("ARRAYS")) {
				this.arraysMode = true;
			}
		}
	}

	public void setRootKey(String rootKey) {
		if (StringUtils.isNullOrEmpty(rootKey)) {
			this.rootKey = "json";
		} else {
			this.rootKey = rootKey;
		}
	}

	@Override
	public void onCharacters(String value) {
		if (this.error == null) {
			try {
				// Token type 5 stores a null value in place of the raw text.
				if (this.parser.getCurrentType() == 5) {
					this.currentValue = null;
				} else {
					this.currentValue = value;
				}
				if (!this.handlers.isEmpty()) {
					this.keyBuffer.append(value);
				}
			} catch (Exception e) {
				this.error = e;
			}
		}
	}

	@Override
	public void onStartElement(String name) {
		if (this.error == null) {
			try {
				String text;
				// Backslashes and slashes in names are masked so they do not split the path
				if (!this.trimText) {
					// Single-character names such as "{" or "[" are structural tokens and are
					// never masked.
					if (name.length() > 1) {
						if (name.indexOf('\\') >= 0) {
							text = "\\";
							name = StringUtils.replace(name, text, "~bs~");
							this.escaped = true;
						}
						if (name.indexOf('/') >= 0) {
							text = "/";
							name = StringUtils.replace(name, text, "~fs~");
							this.escaped = true;
						}
					}
				}
				if ((this.finished) && (this.parser.getDepth() == 1) && (name.equals("json"))) {
					this.repeatElement.setPath("/json");
				} else if ((this.finished) && (name.equals("{"))) {
					// The token below the current one tells whether this object is an array
					// element ("[") or a nested object.
					int i = this.parser.getDepth() - 2;
					text = this.parser.getToken(i);
					if (text.equals("[")) {
						// In the default output mode only the first detected object becomes the
						// repeat element; other modes move it to every match.
						if ((this.outputMode != 0) || (!this.repeatElement.isSet())) {
							if (!this.repeatElement.isSet()) {
								flushPending();
							}
							String path = this.pathBuffer.toString();
							this.repeatElement.setPath(path);
							if (!this.handlers.isEmpty()) {
								this.valueTypes.remove(path);
								this.handlers.pop();
							}
						}
					} else if ((this.objectsMode) || (this.objectsWithValuesMode)) {
						if ((this.outputMode != 0) || (!this.repeatElement.isSet())) {
							if (!this.repeatElement.isSet()) {
								flushPending();
							}
							this.repeatElement.setPath(this.pathBuffer.toString());
						}
					}
				}
				super.onStartElement(name);
				if (!this.repeatElement.isSet()) {
					return;
				}
				// Only at the repeat element's own depth, outside nested handlers, is a fresh key
				// segment pushed; it is popped again at the matching "}".
				if ((this.parentTablesMode == 1) && (this.pathBuilder.isInRecord() && name.equals("{")) && (this.handlers.isEmpty()) && (this.pathBuffer.length() == this.repeatElement.getPath().length())) {
					String key;
					// At depth 2 the object is the document root, which has no segment name, so
					// rootKey is used.
					if (this.parser.getDepth() == 2) {
						key = this.rootKey;
					} else {
						key = PathUtil.extractSegment(this.pathBuffer.toString(), this.keySeparator, this.arraysMode);
					}
					key = makeUnique(this.pathToIndex, this.arrayIndex, key + this.keySeparator, this.keySeparator);
					pushPath(key);
					this.pathToIndex.put(this.keyPath.toString(), this.repeatElement.getPath());
				}
				if ((this.addIds) && (this.pathBuilder.isInRecord() && name.equals("{")) && (this.pathBuffer.length() == this.repeatElement.getPath().length())) {
					emitId();
				}
			} catch (Exception e) {
				this.error = e;
			}
		}
	}

	@Override
	public void onEndElement(String name) {
		if (this.error != null) {
			return;
		}
		if ((this.parentTablesMode == 1) && (this.repeatElement.isSet()) && (this.handlers.isEmpty()) && (name.equals("}")) && (this.pathBuffer.toString().equals(this.repeatElement.getPath()))) {
			popPath2();
		}
		boolean deferred = false;
		// An empty name marks the end of a row; with no repeat element yet, the id is written
		// after super has had a chance to set it.
		if ((this.addIds) && (StringUtils.isNullOrEmpty(name))) {
			try {
				if (this.repeatElement.isSet()) {
					if (this.pathBuffer.length() == this.repeatElement.getPath().length()) {
						emitId();
					}
				} else {
					deferred = true;
				}
			} catch (Exception e) {
				this.error = e;
			}
		}
		super.onEndElement(name);
		if ((this.addIds) && (deferred) && (this.repeatElement.isSet()) && (StringUtils.isNullOrEmpty(name)) && (this.pathBuffer.length() == this.repeatElement.getPath().length())) {
			try {
				emitId();
			} catch (Exception e) {
				this.error = e;
			}
		}
	}

	@Override
	protected void emitValue(String value) throws ConnectorException {
		// In parent-tables mode values are stored under the accumulated keyPath, and only outside
		// nested handlers.
		if (this.parentTablesMode == 1) {
			if ((this.repeatElement.isSet()) && (this.handlers.isEmpty())) {
				this.repeatElement.addColumnValue(this.pathBuffer.toString(), this.keyPath.toString(), null, this.currentValue);
			}
		} else {
			super.emitValue(value);
		}
	}

	@Override
	protected void pushPath(String path, String value) throws ConnectorException {
		if (this.parentTablesMode == 1) {
			this.repeatElement.addColumnValue(path, this.keyPath.toString(), null, value);
		} else {
			super.pushPath(path, value);
		}
	}

	private void emitId() throws Exception {
		if (!this.addIds) {
			return;
		}
		emitIdFor(this.pathBuffer.toString());
	}

	private void emitIdFor(String path) throws Exception {
		if (!this.addIds) {
			return;
		}
		// Relational mode adds the id column plus, when a parent key exists, a relation column
		// named parentKey+idName, for example "orders" + "_id" gives "orders_id".
		if (this.outputMode == 2) {
			if (!StringUtils.isNullOrEmpty(this.parentKey)) {
				String relationKey = this.parentKey + this.idName;
				if (!this.relationKeys.contains(relationKey)) {
					this.relationKeys.add(relationKey);
				}
				this.repeatElement.addColumnPath(path + "/" + relationKey, relationKey, null);
			}
			this.repeatElement.addColumnPath(path + "/" + this.idName, this.idName, null);
			if (!this.usedKeys.containsKey(this.idName)) {
				this.usedKeys.put(this.idName, path);
			}
		} else if (this.outputMode == 1) {
			String key = "";
			if (this.parentTablesMode == 1) {
				key = this.keyPath.toString() + this.idName;
			} else {
				key = PathUtil.extractSegment(path, this.keySeparator, this.arraysMode) + this.keySeparator + this.idName;
			}
			// When a flattened id key is already owned by another path, array elements keep their
			// own segment, and any other clash is renamed through makeUnique.
			if (!this.usedKeys.containsKey(key)) {
				this.usedKeys.put(key, path);
			} else {
				if ((this.arraysMode) && (path.endsWith(("/" + WILDCARD)))) {
					if (this.parentTablesMode == 1) {
						key = this.keyPath.toString() + this.idName;
					} else {
						key = PathUtil.extractSegmentFlagged(path, this.keySeparator, this.arraysMode, true) + this.keySeparator + this.idName;
					}
					this.usedKeys.put(key, path);
				} else {
					key = makeUnique(this.usedKeys, this.renames, key, "_");
					this.usedKeys.put(key, path);
				}
			}
			this.repeatElement.addColumnPath(path + "/" + this.idName, key, null);
		}
	}

	// Prefixes a clashing key with more parent path segments until it no longer collides
	protected String makeUnique(Hashtable<String, String> keys, Hashtable<String, String> renamed, String key, String separator) throws Exception {
		String current = key;
		// A key owned by the current repeat path is not a clash; the loop stops once the key is
		// free or owned by that path.
		while ((keys.containsKey(current)) && (!keys.get(current).equals(this.repeatElement.getPath()))) {
			int i = 0;
			String token = separator;
			int position = current.indexOf(token);
			// Counts separators after the first character; the count is how many levels to strip
			// from the owner's path to reach the next parent segment.
			while (position > 0) {
				i++;
				position = current.indexOf(token, position + 1);
			}
			String owner = keys.get(current);
			String moved = PathUtil.truncatePath(owner, i);
			moved = PathUtil.extractSegment(moved, separator, this.arraysMode);
			moved = moved + separator + current;
			// The earlier owner is renamed too, and the rename is recorded, so both clashing keys
			// get a parent prefix.
			keys.remove(current);
			keys.put(moved, owner);
			renamed.put(current, moved);
			current = PathUtil.extractSegment(PathUtil.truncatePath(this.pathBuffer.toString(), i), separator, this.arraysMode) + separator + current;
		}
		return current;
	}

	protected void pushPath(String segment) {
		this.pathMarks.push(this.keyPath.length());
		this.keyPath.append(segment);
	}

	protected void popPath2() {
		// Calls with nothing pushed are ignored, so unbalanced pops cannot shorten keyPath below
		// zero.
		if (this.pathMarks.size() == 0) {
			return;
		}
		int length = this.pathMarks.pop();
		this.keyPath.setLength(length);
	}
}
