package LorbeVel;

import java.util.List;

class SingleStoreUpsertDialect extends MySqlDialect {

	@Override
	public String getDefaultClassName() {
		// The driver class name is returned as is; it has to be resolvable at run time for this
		// dialect to load.
		return "cdata.jdbc.singlestore.SingleStoreDriver";
	}

	@Override
	public JdbcDriverFactory createInstance() {
		return new SingleStoreUpsertDialect();
	}

	@Override
	public String buildPagedQuery(String sourceName, String deltaName, List<String> merge, int[] keys) throws Exception {

		StringBuilder cmd = new StringBuilder();

		// Key columns are matched by their index in merge, not by name, so keys must hold
		// positions in that list.
		for (int i = 0; i < merge.size(); i++) {
			String col = merge.get(i);

			boolean isKey = false;
			for (int j = 0; j < keys.length; j++) {
				if (i == keys[j]) {
					isKey = true;
					break;
				}
			}

			// Only non-key columns are updated on a duplicate key (all columns where every one is a
			// key, which leaves the row as it is); each gets col=VALUES(col), joined with commas.
			if (!isKey || keys.length == merge.size()) {
				if (cmd.length() > 0) {
					cmd.append(",");
				}
				cmd.append(quoteIdentifier(col))
						.append("=")
						.append("VALUES(")
						.append(quoteIdentifier(col))
						.append(")");
			}
		}

		return "INSERT INTO " + sourceName + " SELECT * FROM " + deltaName + " AS B ON DUPLICATE KEY UPDATE " + cmd.toString();

	}
}
