package LorbeVel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model with three levels: a single root, groups under it, and settings as leaves. Rows are
 * counted in display order, so a collapsed group hides its settings from the row index.
 */
public class SettingsTreeModel implements TreeModel {
    /**
     * One named setting. Only value can change after construction.
     */
    public static class Setting {
        public static final String[] BOOL_VALUES = { "True", "False" };
        public final String name;
        public final String category;
        public final String type;
        public Object value;
        public final Object defaultValue;
        public final boolean readOnly, masked, required;

        public Setting(String name, String category, String type, Object value, Object defaultValue, boolean readOnly,
                boolean masked, boolean required) {
            this.name = name;
            this.category = category;
            this.type = type;
            this.value = value;
            this.defaultValue = defaultValue;
            this.readOnly = readOnly;
            this.masked = masked;
            this.required = required;
        }
        public boolean isBoolean() {
            return StringUtils.textEquals("Boolean", type) || StringUtils.textEquals("bool", type);
        }
        public String toString() {
            return name;
        }
    }
    /**
     * A named bucket of settings. Groups are matched by name without regard to case.
     */
    public class Group {
        public final String groupName;
        public List<Setting> settings;
        public boolean collapsed;
        public Group(String groupName) {
            this.groupName = groupName;
            this.settings = new ArrayList<Setting>();
            this.collapsed = false;
        }
        public String toString() {
            return groupName;
        }
    }

    class Root {
        public List<Group> groups = new ArrayList<Group>();
    }

    private Root root;
    private EventListenerList listeners = new EventListenerList();

    public SettingsTreeModel() {
        root = new Root();
    }

    /**
     * Appends the setting to the group whose name matches groupName ignoring case, creating that
     * group at the end if none matches. If two groups match, the last one wins. A null groupName
     * throws.
     */
    public void addSetting(String groupName, String name, String category,
            String type, Object value, Object defaultValue, boolean readOnly, boolean masked, boolean required) {
        Group thisGroup = null;
        for (Group group : root.groups) {
            if (groupName.equalsIgnoreCase(group.groupName)) {
                thisGroup = group;
            }
        }

        if (thisGroup == null) {
            thisGroup = new Group(groupName);
            root.groups.add(thisGroup);
        }

        thisGroup.settings.add(new Setting(name, category, type, value, defaultValue, readOnly, masked, required));
    }

    public Object getRoot() {
        return root;
    }

    /**
     * Returns null for a leaf or an unknown parent. An index out of range throws from the list.
     */
    public Object getChild(Object parent, int index) {
        if (parent instanceof Root) {
            return ((Root) parent).groups.get(index);
        } else if (parent instanceof Group) {
            return ((Group) parent).settings.get(index);
        } else {
            return null;
        }
    }

    public int getChildCount(Object parent) {
        if (parent instanceof Root) {
            return ((Root) parent).groups.size();
        } else if (parent instanceof Group) {
            return ((Group) parent).settings.size();
        } else {
            return 0;
        }
    }

    /**
     * Only settings are leaves, so an empty group still shows as expandable.
     */
    public boolean isLeaf(Object node) {
        if (node instanceof Setting) {
            return true;
        }
        return false;
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public int getIndexOfChild(Object parent, Object child) {
        return 0;
    }

    public void addTreeModelListener(TreeModelListener listener) {
        listeners.add(TreeModelListener.class, listener);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    /**
     * Returns the visible row of the last group or setting whose name matches, or -1 if none does.
     * Rows are counted the same way as getNodeAt, so the two stay consistent: a group takes one
     * row, and then its settings follow unless it is collapsed. Example: groups A with 2 settings
     * and B, where A is expanded. B is row 3.
     */
    public int indexOfName(String name) {
        int i = -1;
        int selRow = -1;
        for (Group group : this.root.groups) {
            i++;
            if (StringUtils.nameEquals(group.groupName, name)) {
                selRow = i;
            }
            if (!group.collapsed) {
                for (Setting setting : group.settings) {
                    i++;
                    if (StringUtils.nameEquals(setting.name, name)) {
                        selRow = i;
                    }
                }
            }
        }
        return selRow;
    }

    /**
     * Returns the display value of the setting at the row, or null when the row holds a group or
     * nothing. Masked values become one '*' per character of the stored value, so the length shows
     * but the content does not.
     */
    public Object getValueAt(int index) {
        Object o = getNodeAt(index);
        if (o instanceof Setting) {
            Setting setting = (Setting) o;
            Object value = setting.value;
            if (value instanceof String && ValueConverter.needsConversion((String) value)) {
                value = ValueConverter.toDisplay((String) value);
            }
            // The mask length comes from the raw stored value, not from the converted one.
            if (setting.masked && setting.value != null) {
                int vl = setting.value.toString().length();
                StringBuilder sb = new StringBuilder(vl);
                while (vl-- > 0) {
                    sb.append("*");
                }
                return sb.toString();
            }
            return value;
        }
        return null;
    }

    /**
     * Converts display text to its stored form first, then assigns only when the text differs. If
     * the setting's current value or the new value is null, this throws.
     */
    public void setValueAt(int index, Object value) {
        Object o = getNodeAt(index);
        if (value instanceof String && ValueConverter.needsConversion((String) value)) {
            value = ValueConverter.toStored((String) value);
        }
        if (o instanceof Setting) {
            if (!StringUtils.textEquals(((Setting) o).value.toString(), value.toString())) {
                ((Setting) o).value = value;
            }
        }
    }

    /**
     * Maps a visible row to its node. Group rows count even when the group is collapsed, and the
     * settings of a collapsed group are skipped. Returns null past the end.
     */
    public Object getNodeAt(int index) {
        int i = -1;
        for (Group group : this.root.groups) {
            i++;
            if (i == index) {
               return group;
            }
            if (!group.collapsed) {
                for (Setting setting : group.settings) {
                    i++;
                    if (i == index) {
                       return setting;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only groups can collapse. Rows that hold a setting are ignored. Collapsing shifts the row
     * indexes of everything after it.
     */
    public void setCollapsed(int index, boolean collapse) {
        Object o = getNodeAt(index);
        if (o instanceof Group) {
            ((Group) o).collapsed = collapse;
        }
    }
}
