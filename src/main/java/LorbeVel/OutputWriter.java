package LorbeVel;

/** Where a FeedProcessor in table mode writes the rows it reads. */
public interface OutputWriter {
}
