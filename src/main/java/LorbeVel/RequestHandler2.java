package LorbeVel;

public interface RequestHandler2 extends Resettable {

    /**
     * prepare returns a status before run or query is called on the same node.
     */
    NodeStatus prepare(StorageNode service) throws ODataException;

    void run(StorageNode service) throws ODataException;

    ObjectFilterList query(StorageNode service) throws ODataException;

    void close();

    @Override
    void reset();
}
