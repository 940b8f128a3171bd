package LorbeVel;

import java.nio.charset.Charset;

/**
 * The context of one MySQL-protocol client session: its state, the server and the writer its
 * packets go to, answering charset questions from the session variables the client set (SET NAMES,
 * SET CHARACTER SET). It is named by its session id, the label its log lines carry.
 */
final class ContentEncodingInfo extends TaskContext
{
   private final PacketWriter rawHeader;

   private final MySqlSessionState connection;

   private final ServerContext message;

   private final Object bodyHandler;

   public ContentEncodingInfo ( MySqlSessionState connection, ServerContext message, String uid, Object sessionManager, PacketWriter rawHeader, Object bodyHandler)
   {
      super ( uid, uid) ;
      this.connection = connection;
      this.message = message;
      this.rawHeader = rawHeader;
      this.bodyHandler = bodyHandler;
   }

   @Override
   public int getEncodingId() {
      // A missing or unknown connection collation falls back to id 8.
      Collation holder = Collation.forName ( message.getVariables ( null).get ( SessionVariables.COLLATION_CONNECTION)) ;
      if ( holder == null) {
         return 8;
      }
      return holder.getId();
   }

   @Override
   public Charset getCharset() {
      // The results charset wins; the client charset is read only when it is empty or absent.
      String data = message.getVariables ( null).get ( SessionVariables.CHARACTER_SET_RESULTS) ;
      if ( TextUtil.isEmpty ( data)) {
         data = message.getVariables ( null).get ( SessionVariables.CHARACTER_SET_CLIENT)  ;
      }
      Collation curve = Collation.forName ( data) ;
      if ( curve != null) {
         return curve.getCharset();
      }
      // Neither variable names a known charset, so the shared default charset is used.
      return CharsetConstants.DEFAULT_CHARSET;
   }

   @Override
   public int getEncodingFallbackId() {
      String data = message.getVariables ( null).get ( SessionVariables.CHARACTER_SET_RESULTS) ;
      if ( TextUtil.isEmpty ( data)) {
         data = message.getVariables ( null).get ( SessionVariables.CHARACTER_SET_CLIENT)  ;
      }
      Collation encoding = Collation.forName ( data) ;
      if ( encoding != null) {
         return encoding.getId();
      }
      return 8;
   }

   @Override
   public PacketWriter getOutput() {
      return rawHeader;
   }

   @Override
   public MySqlSessionState getSession()
   {
      return connection;
   }

   @Override
   public ServerContext getServer()
   {
      return message;
   }

   public Object getBodyHandler()
   {
      return bodyHandler;
   }
}
