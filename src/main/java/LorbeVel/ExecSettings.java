package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Execution settings of a query: fetch/batch/page sizes, disk buffering of large row sets, join
 * limits and pushdown switches. DEFAULT holds the values used when a statement gives none.
 */
class ExecSettings {
	public static final ExecSettings DEFAULT = new ExecSettings();

	private int fetchSize = 1000;
	private int batchSize = 1000;
	private int pageSize = -1;
	private int timeout = 0;
	private int rowLimit = 1000;
	private int bufferSize = 10000;
	private String bufferLocation = System.getProperty("java.io.tmpdir");
	private boolean diskBuffer = true;
	private boolean encrypted = false;
	private boolean indexedMap = false;
	private boolean adaptiveThreading = true;
	private boolean parallel = false;
	private boolean preserveOrder = false;
	private boolean enabled = true;
	private boolean mergeDisabled = false;
	private boolean proxyEnabled = false;
	private boolean closesAtSource = false;
	private boolean limitPushdown = true;
	private int joinLimit = 0;
	private List<RowMode> joinTypes = new ArrayList<RowMode>();

	public int getFetchSize() {
		return fetchSize;
	}

	public int getBatchSize() {
		return batchSize;
	}

	/**
	 * The page size is set from the connection when the execution model is built.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Largest number of values sent in one IN list.
	 */
	public int getRowLimit() {
		return rowLimit;
	}

	/**
	 * Number of rows kept in memory before a buffer goes to disk.
	 */
	public int getBufferSize() {
		return bufferSize;
	}

	public String getBufferLocation() {
		return bufferLocation;
	}

	public boolean useDiskBuffer() {
		return diskBuffer;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean useIndexedMap() {
		return indexedMap;
	}

	public boolean isAdaptiveThreading() {
		return adaptiveThreading;
	}

	public boolean isParallel() {
		return parallel;
	}

	public boolean isPreserveOrder() {
		return preserveOrder;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isMergeDisabled() {
		return mergeDisabled;
	}

	public boolean isProxyEnabled() {
		return proxyEnabled;
	}

	public boolean closesAtSource() {
		return closesAtSource;
	}

	public boolean isLimitPushdownEnabled() {
		return limitPushdown;
	}

	/**
	 * A join limit is in force only when it is positive.
	 */
	public boolean isJoinLimitEnabled() {
		return joinLimit > 0;
	}

	public int getJoinLimit() {
		return joinLimit;
	}

	/**
	 * Join types the join limit applies to.
	 */
	public List<RowMode> getJoinTypes() {
		return joinTypes;
	}
}
