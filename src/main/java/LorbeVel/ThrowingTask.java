package LorbeVel;

public interface ThrowingTask {
    /**
     * Like Runnable, but may throw checked exceptions.
     */
    void run() throws Exception;
}
