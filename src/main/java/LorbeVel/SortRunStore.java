package LorbeVel;

/**
 * Where an external sort keeps its runs: each run is written through a ValueWriter and, once
 * finished, read back through a DataReader.
 */
interface SortRunStore
{
    ValueWriter createRun() throws Exception;

    /**
     * Ends the writing of a run and gives a reader positioned at its start.
     */
    DataReader finishRun(ValueWriter writer) throws Exception;

    /**
     * Drops every run created so far.
     */
    void clearRuns();
}
