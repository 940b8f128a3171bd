package LorbeVel;

/**
 * Wraps an IndexedHolder set up with every option off or empty, and forwards status events to an
 * optional listener.
 */
public class ParserWrapper2 implements ValueSource
{
   private IndexedHolder engine = null;

   private StatusListener2 listener = null;

   public ParserWrapper2() {
      this ( null) ;
   }

   public ParserWrapper2 ( StatusListener2 listener) {
      this ( listener, null) ;
   }

   public ParserWrapper2 ( StatusListener2 listener, Object key) {
      this.listener = listener;

      try {
         // With no key given, this wrapper itself serves as the key.
         if ( key == null) {
            key = this;
         }
         engine = new IndexedHolder ( this, key) ;
         // The setters below run with initializing set; it is cleared after, even when one of them
         // throws ParseException.
         engine.initializing = true;

         engine.setStrictMode ( false) ;
         engine.setIndex ( 0) ;
         engine.setOffset ( 0) ;

         engine.setPrefix ( "") ;
         engine.setTranslationTable ( new byte[0]) ;
         engine.setSpecialChars ( new byte[0]) ;

         engine.setDelimiterChars ( new byte[0]) ;
         engine.setSuffix ( "") ;
         engine.setSeparator ( "") ;
         engine.setTrimEnabled ( false) ;
         engine.setMode ( 0) ;
         engine.setEscapeEnabled ( false) ;

      }
      catch ( ParseException e) {
         // Nothing
      }

      engine.initializing = false;
   }

   public String translate ( String value) {
      try {
         return engine.translate ( value) ;
      }
      catch ( ParseException e) {
         // The checked parse error is rethrown wrapped in ParseException2.
         throw new ParseException2 ( e) ;
      }
   }

   @Override
   public void onStatus ( int code, String desc) {
      if ( listener != null) {
         listener.onStatus ( code, desc) ;
      }
   }

   @Override
   public void onProgress ( long count, int total) {
      if ( listener != null) {
         listener.onProgress ( count, total) ;
      }
   }
}
