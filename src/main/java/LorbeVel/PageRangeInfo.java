package LorbeVel;

/**
 * One page range of a page blob, as a page-range listing returns it; a cleared range is one that
 * holds no data.
 */
class PageRangeInfo {
	private boolean cleared;

	boolean isCleared() {
		return cleared;
	}
}
