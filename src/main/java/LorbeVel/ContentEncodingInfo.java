package LorbeVel;

import java.nio.charset.Charset;

/**
 * Task context for one HTTP message, answering encoding and charset questions from its headers.
 */
final class ContentEncodingInfo extends TaskContext
{
   private final HeaderBlock rawHeader;

   private final ServerConnection connection;

   private final HttpMessage message;

   private final BodyHandler bodyHandler;

   public ContentEncodingInfo ( ServerConnection connection, HttpMessage message, String uid, TaskEvent event, HeaderBlock rawHeader, BodyHandler bodyHandler)
   {
      super ( connection.owner.getName(), uid, event) ;
      this.connection = connection;
      this.message = message;
      this.rawHeader = rawHeader;
      this.bodyHandler = bodyHandler;
   }

   @Override
   public int getEncodingId() {
      // A missing or unknown encoding header falls back to id 8.
      TextEncoding holder = TextEncoding.forName ( message.headers.get ( HeaderNames.ENCODING)) ;
      if ( holder == null) {
         return 8;
      }
      return holder.getId();
   }

   @Override
   public Charset getCharset() {
      // The charset header wins; the fallback header is read only when it is empty or absent.
      String data = message.headers.get ( HeaderNames.CHARSET) ;
      if ( TextUtil.isEmpty ( data)) {
         data = message.headers.get ( HeaderNames.FALLBACK_CHARSET)  ;
      }
      TextEncoding curve = TextEncoding.forName ( data) ;
      if ( curve != null) {
         return curve.getCharset();
      }
      // Neither header names a known encoding, so the shared default charset is used.
      return TextEncoding.defaultCharset;
   }

   @Override
   public int getEncodingFallbackId() {
      String data = message.headers.get ( HeaderNames.CHARSET) ;
      if ( TextUtil.isEmpty ( data)) {
         data = message.headers.get ( HeaderNames.FALLBACK_CHARSET)  ;
      }
      TextEncoding encoding = TextEncoding.forName ( data) ;
      if ( encoding != null) {
         return encoding.getId();
      }
      return 8;
   }

   @Override
   public HeaderBlock getRawHeader() {
      return rawHeader;
   }

   @Override
   public ServerConnection getConnection()
   {
      return connection;
   }

   @Override
   public HttpMessage getMessage()
   {
      return message;
   }

   @Override
   public BodyHandler getBodyHandler()
   {
      return bodyHandler;
   }
}
