package LorbeVel;

class ConnectionLogListener implements ConnectionEventListener {
   private AbstractProtocolSession logger;

   public ConnectionLogListener(AbstractProtocolSession logger) {
      this.logger = logger;
   }

   @Override
   public void onConnected(String hostName,
                           int port,
                           String socketInfo) {
      logger.logMessageArgs(hostName, port, "[{0}] Connected ({1})",
            new String[] {hostName, socketInfo});
   }

   @Override
   public void onDisconnected(String hostName,
                              int port,
                              String socketInfo) {
      logger.logMessageArgs(hostName,  port, 
            "[{0}] Disconnected ({1})", 
            new String[] {hostName, socketInfo});
   }

   @Override
   public void onError(String hostName,
                       int port,
                       String errorMessage) {
      logger.logTraceArgs(hostName,  port, 
            "[{0}] Error ({1})", 
            new String[] {hostName, errorMessage});
   }

   @Override
   public void onConnectionRequest(String hostName,
                                   int port,
                                   boolean[] verdictHolder) {
      // Only logs the request and leaves verdictHolder unchanged.
      logger.logMessage(
            ErrorMessages3.format("Incoming connection request from {0}:{1}.", 
                  new Object[] {hostName, "" + port}));
   }
   
   /**
    * Data traffic is not logged. Only connection events and messages are.
    */
   @Override
   public void onDataReceived(String hostName, byte[] data, int offset, int length) {
   }
   
   @Override
   public void onDataSent(String hostName, byte[] data, int offset, int length) {
   }
                              
   @Override
   public void onMessage(Object source, String message) {
      // The source is cast to String for the host field, with port 0. A source that is not a
      // String throws ClassCastException.
      logger.logMessageArgs((String)source, 0, "{0}", new String[] {message});
   }
}
