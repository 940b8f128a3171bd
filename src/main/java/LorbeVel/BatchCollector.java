package LorbeVel;

import java.util.ArrayList;
import java.util.List;

public class BatchCollector implements RequestConfigurer {
    private List<ConnectionProperties> pending = new ArrayList<>();
    private int count = 0;

    @Override
    public void configure(ConnectionProperties props) throws ODataException {
        ((FeedItemWrapper) props).setWritable(true);
        this.pending.add(props);
        this.count++;
    }

    /**
     * Hands over the pending batch and starts a new list. The count is not reset.
     */
    public List<ConnectionProperties> drain() {
        List<ConnectionProperties> batch = this.pending;
        this.pending = new ArrayList<>();
        return batch;
    }
}
