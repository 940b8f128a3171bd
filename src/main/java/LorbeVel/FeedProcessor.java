package LorbeVel;

/**
 * Reads the content of a feed as it arrives and describes what it found (getResult): the node
 * path and container to read, whether rows are written out in table mode and where to, the feed's
 * URL and content type.
 */
public interface FeedProcessor {

	void setNodePath(String nodePath);

	void setContainer(String container) throws ODataException;

	void setTableMode(boolean table);

	void setWriter(OutputWriter w);

	void setFeedUrl(String url);

	void setContentType(String type);

	ResultBatch getResult();
}
