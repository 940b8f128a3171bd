package LorbeVel;

import java.util.Vector;

/**
 * Passes column specs and rows through to the wrapped BulkTable.
 */
public class ItemCollector {
	BulkTable delegate;

	public ItemCollector(BulkTable multiValueFormat) {
		delegate = multiValueFormat;
	}

	public void addItems(ColumnSpec[] columnSpecs) {
		for(int i = 0; i < columnSpecs.length; i++)
			delegate.addColumn(columnSpecs[i]);

	}

	public void addVector(Vector vector) throws Exception {
		delegate.addRows(vector);
	}
}
