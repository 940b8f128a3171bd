package LorbeVel;

/**
 * A callback interface for result events.
 *
 * @see LogListener
 */
public interface ResultListener
{

    /**
     * Receives an error.
     *
     * @param errCode The error code.
     * @param errMsg  The error message.
     */
    public void onError(int errCode, String errMsg);

    /**
     * Receives a message.
     *
     * @param msgType The type of message.
     * @param idNum   A numeric value for the message.
     * @param message The contents.
     */
    public void onMessage(String msgType, int idNum, String message);

    /**
     * Receives header information.
     *
     * @param idNum   A numeric value for the header.
     * @param guid    An identifier.
     * @param message The contents.
     */
    public void onHeader(int idNum, String guid, String message);

    /**
     * Receives progress information.
     *
     * @param code    A numeric code.
     * @param guid    An identifier.
     * @param pctTot  The progress value.
     * @param message The progress details.
     * @param isError Whether the event signifies a problem.
     */
    public void onProgress(int code, String guid, int pctTot, String message, boolean isError);

    /**
     * Receives a payload.
     *
     * @param flags An output parameter array.
     */
    public void onPayload(String guid, int closed, byte[] tag, String urlResource, String DistributionAlgorithms, String paramName, boolean[] flags);

}
