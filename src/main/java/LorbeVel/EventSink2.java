package LorbeVel;

/**
 * Event callbacks; each carries the values named in its parameters.
 */
public interface EventSink2
{
   void onLevelMessage ( int level, String msg) ;

   void onWarningMessage ( int level, String msg) ;

   void onCode ( int code) ;

   void onErrorMessage ( int level, String msg) ;

   void onPair ( String sourceName, String map) ;

   void onNamedPair ( String name, String map) ;

   void onQuad ( String source, String sourceName, String columnNames, String qualifier) ;

   void onSextet ( String sourceName, String txtRef, String columnName, String sql, String meta, boolean composition) ;

   void onBinary ( String scriptName, String content, String signature, byte[] template) ;

   void onBinaryFlags ( byte[] master, String parentName, String Name, String id, boolean[] token) ;

   void onText ( String text) ;

   void onNumber ( int number) ;

   void onArray ( String text, String[] token, String alias, boolean[] scope) ;

   /**
    * Delivers a frame with its header size, code, length and data.
    */
   void onFrame ( int headerSize, long code, int length,  byte[] data) ;
}
