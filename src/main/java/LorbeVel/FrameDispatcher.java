package LorbeVel;

/**
 * Registers itself as the session listener for the length of a request so raw frames reach this
 * exchange.
 */
public class FrameDispatcher extends Exchange implements ExtendedResult
{

   @Override
   protected void prepareRequest ( HttpRequestExecutor session) {
      session.setListener ( this) ;
   }

   @Override
   protected void completeRequest ( HttpRequestExecutor session) {
      session.setListener (  ( ExtendedResult) null) ;
   }

   @Override
   public void onData ( int header, long bookmark, int len, byte []rawData) {
      // The whole array is passed; len and bookmark are not used.
      super.onBytesReceived ( header, rawData, 0, rawData.length) ;
   }
}
