package LorbeVel;

/**
 * Told of the results of the mail exchanger lookups of an MxLookup.
 */
public interface MxListener {

   /**
    * One answer to the query of the id: the domain, a mail exchanger and its preference, the time
    * to live in seconds, the status and its text.
    */
   void notifyResult(int queryId, String domain, String mailExchanger, int preference, int ttl,
         int status, String text, boolean override);

   /** The query of the id failed. */
   void notifyFailure(int queryId, String message);
}
