package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysInstructionsTable extends TableBase {

	public SysInstructionsTable() {

		super("sys_instructions");

	}

	@Override
	public void initColumns() throws Exception {

		columns = new ColumnSpec[1];
		columns[0] = createColumn(0, "Instruction", 4000);

		super.initColumns();

	}

	@Override
	public List<Parameters> getRows(Connection3 connection, ErrorReporting context, AbstractLoadStatement query,
			ParamList needed) throws Exception {

		// Assumes connection is a ContextWrapper around a Connection2; any other type throws
		// ClassCastException.
		Connection2 connectionImpl = (Connection2) ((ContextWrapper) connection).getConnection();
		List result = new ArrayList();
		ColumnSpec[] projected = selectColumns(columns, null);
		HashMap map = buildColumnIndex(projected);
		String provider = null;

		try {

			provider = StringUtils.format("Applies to: {0} Driver for {1} build {2}.{3}{4}", new String[]{
				"Acme",
				"API",
				"26.0.9770.0",
				StringUtils.NEWLINE,
				StringUtils.readResource("instructions.md", "UTF-8")});

		} catch (Exception resourceAccess) {

			throw DbException.createWithCause(ErrorCategory.CORE, resourceAccess,
					"Error reading the resource file : '{0}'",
					new Object[]{
						"instructions.md"
					});

		}

		Vector data = new Vector(projected.length);

		// The vector is sized to the projected columns so that set(0) is valid. Other slots stay
		// null.
		data.setSize(projected.length);
		// The single Instruction column always takes the text. Index 0 assumes projectColumns
		// keeps that column first.
		data.set(0, provider);

		RsbItem item = new RsbItem(false, map, data, null);
		AttributeItem entry = new AttributeItem("", item);

		result.add(new FeedItemWrapper(entry, true));

		return result;

	}

}
