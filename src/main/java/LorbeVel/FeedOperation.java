package LorbeVel;

/**
 * An operation that is shown the signature of the feed it answers (the "_opname" item of the
 * call) before the first item of that feed is written.
 */
public interface FeedOperation {

	void prepare(AttributeItem signature) throws ODataException;
}
