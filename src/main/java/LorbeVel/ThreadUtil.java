package LorbeVel;

import java.util.Map;

/**
 * Thread, array and map helpers.
 */
class ThreadUtil
{
  public static void copyBytes( byte[] src, int srcOffset, byte[] dest, int destOffset, int length )
  {
    System.arraycopy( src, srcOffset, dest, destOffset, length );
  }
  
  public static Thread currentThread()
  {
    return Thread.currentThread();
  }
  
  public static void notifyWaiters( Object syncObject )
  {
     syncObject.notifyAll();
  }
  
  /**
   * An interrupt is logged and swallowed, so the caller cannot tell it from a timeout. The caller
   * must hold the monitor of syncObject.
   */
  public static void waitOn( Object syncObject, int timeout )
  {
    try
    {
      syncObject.wait( timeout );
    }
    catch( InterruptedException e )
    {
      ErrorLogger.log( e );
    }
  }
  
  public static Object lookup( Map map, Object key )
  {
    return map.get( key );
  }
  
  public static void mapPut( Map map, Object key, Object value )
  {
    map.put( key, value );
  }
}
