package LorbeVel;

public class UrlEncoder extends ByteConstants implements LoggerCallback {
	private ErrorCallback errorListener;
	
	/**
	 * Digest the given string to produce an encoded URL name.
	 * A final '.' is encoded.
	 */
	public static String encodeForUrl(String value) throws SshException {
		// The value is digested in three iterations in mode 2 before its text form is escaped.
		DigestEngine engine = new DigestEngine(null, new Object());
		engine.update(StringUtil.toBytes(value));
		engine.setIterations(3);
		engine.setMode(2);

		String tmp = StringUtil.toText(engine.finish());

		// Fix up some special characters
		StringBuffer sb = new StringBuffer();
		for (int idx = 0;idx < tmp.length();idx++) {
			char c = tmp.charAt(idx);

			// '*' is always written as "%2a".
			if (c == '*')
				sb.append("%2a");
			else if ( (idx < (tmp.length() - 3)) && (c == '%') && (tmp.charAt(idx+1) == '2') && (tmp.charAt(idx+2) == '0'))  {
				sb.append(' ');
				idx += 2;
			}
			else if ((idx == (tmp.length() - 1)) && (c == '.'))
				sb.append("%2E");
			else
				sb.append(c);
		}

		return sb.toString();
	}
	
	@Override
	public void onTableStart(String name) {
		
	}

	@Override
	public void onColumn(String name) {
		
	}

	@Override
	public void addIndex(String tableName, String indexName, String columnName, boolean unique) {
		
	}

	@Override
	public void endTable(String name) {
		
	}

	@Override
	public void onTypedValue(int type, String message) { 
		if (errorListener != null) {
			errorListener.report(type, message);
		}
	}

	@Override
	public void addValues(String tableName, String[] values) {
		
	}

	@Override
	public void onRowEnd(String name) {
		
	}

	@Override
	public void onNull(String name) {
		
	}

	@Override
	public void onStringValue(String value) {
		
	}

	@Override
	public void setAlias(String tableName, String tableAlias) {
	}

	@Override
	public void addForeignKey(String columnName, String referenceName, String table, boolean enabled) {
	}

	@Override
	public void setComment(String name, String comment) {
	}
}
