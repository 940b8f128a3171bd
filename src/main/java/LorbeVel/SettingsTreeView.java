package LorbeVel;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * The tree showing a settings model; gives the model node shown on a row.
 */
class SettingsTreeView extends JTree {
	SettingsTreeView(SettingsTreeModel model) {
		super(model);
	}

	/** The node on the row, or null when no row is shown there. */
	public Object getNodeForRow(int row) {
		TreePath path = getPathForRow(row);
		return path == null ? null : path.getLastPathComponent();
	}
}
