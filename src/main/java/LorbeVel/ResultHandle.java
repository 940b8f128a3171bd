package LorbeVel;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A prepared statement handle of the execution layer: the query it runs, its timeout and the
 * attributes that steps of the execution chain leave on it.
 */
public abstract class ResultHandle {
	private static final AtomicLong NEXT_ID = new AtomicLong();

	private final String id = String.valueOf(NEXT_ID.incrementAndGet());
	private QueryRef query;
	private int timeout;
	private final Hashtable<String, Object> properties = new Hashtable<String, Object>();
	private DataStatementConfig options;

	protected ResultHandle(QueryRef query) {
		this.query = query;
	}

	public String getId() {
		return this.id;
	}

	public QueryRef getQuery() {
		return this.query;
	}

	public QueryRef getQueryRef() {
		return getQuery();
	}

	public void setQuery(QueryRef query) {
		this.query = query;
	}

	/** The schema (connection) the statement runs on; null for a handle bound to none. */
	public SchemaAccess getSchemaAccess() {
		return null;
	}

	/** The parameters the query runs with, or null. */
	public ParamList getParameters() {
		return this.query == null ? null : this.query.getParameters();
	}

	/** The options of the statement: those set on it, else the ones its schema's settings give. */
	public DataStatementConfig getOptions() {
		return this.options == null ? DataStatementConfig.newBuilder(getSchemaAccess()).build() : this.options;
	}

	public void setOptions(DataStatementConfig options) {
		this.options = options;
	}

	/** Timeout in seconds; 0 for none. */
	public int getTimeout() {
		return this.timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** Attributes shared by the steps that execute this statement. */
	public Hashtable<String, Object> getProperties() {
		return this.properties;
	}

	public Hashtable<String, Object> getAttributes() {
		return getProperties();
	}

	/** Drops the attributes left on it. */
	public void close() throws Exception {
		this.properties.clear();
	}

	public void release() throws Exception {
		close();
	}
}
