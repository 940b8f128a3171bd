package LorbeVel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws group rows with a flat light grey background whether or not they are selected, and other
 * rows with the table selection colours.
 */
class SelectionTreeRenderer extends DefaultTreeCellRenderer{
	
	public SettingsTreeView model;
	
	SelectionTreeRenderer(SettingsTreeView model) {
		this.model=model;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus){
		
		// The row is looked up through the view model, not through the value argument, so the row
		// numbers must match the tree's rows.
		if(model.getNodeForRow(row) instanceof SettingsTreeModel.Group){
			setTextSelectionColor(tree.getForeground());
			setTextNonSelectionColor(tree.getForeground());
			setBackgroundSelectionColor(new Color(245, 245, 245));
			setBackgroundNonSelectionColor(new Color(245, 245, 245));
		}else{
			setTextNonSelectionColor(tree.getForeground());
			setBackgroundNonSelectionColor(tree.getBackground());
			setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
			setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
		}
		
		// Colours are set before the superclass call because the superclass reads them when it
		// builds the component.
		return super.getTreeCellRendererComponent(tree, value, sel, expanded,leaf, row, hasFocus);
	}

}
