package LorbeVel;

import java.util.Vector;

/**
 * Header table: 61 fixed entries after a placeholder, then added entries from index 62.
 */
class HpackStaticTable
{
   private Vector entries = new Vector() ;

   private int entriesSize = 0;

   HpackStaticTable() {
      reset() ;
   }

   public void reset() {
      entriesSize = 0;
      entries.clear() ;
      // The placeholder keeps indices one based; lookups start at 1 and skip it.
      entries.add ( new HeaderField ( "", "")) ; // That is, no entry is at position 0x00
      entries.add ( new HeaderField ( ":authority", "")) ;
      entries.add ( new HeaderField ( ":method", "GET")) ;
      entries.add ( new HeaderField ( ":method", "POST")) ;
      entries.add ( new HeaderField ( ":path", "/")) ;
      entries.add ( new HeaderField ( ":path", "/index.html")) ;
      entries.add ( new HeaderField ( ":scheme", "http")) ;
      entries.add ( new HeaderField ( ":scheme", "https")) ;
      entries.add ( new HeaderField ( ":status", "200")) ;
      entries.add ( new HeaderField ( ":status", "204")) ;
      entries.add ( new HeaderField ( ":status", "206")) ;
      entries.add ( new HeaderField ( ":status", "304")) ;
      entries.add ( new HeaderField ( ":status", "400")) ;
      entries.add ( new HeaderField ( ":status", "404")) ;
      entries.add ( new HeaderField ( ":status", "500")) ;
      entries.add ( new HeaderField ( "accept-charset", "")) ;
      entries.add ( new HeaderField ( "accept-encoding", "gzip, deflate")) ;
      entries.add ( new HeaderField ( "accept-language", "")) ;
      entries.add ( new HeaderField ( "accept-ranges", "")) ;
      entries.add ( new HeaderField ( "accept", "")) ;
      entries.add ( new HeaderField ( "access-control-allow-origin", "")) ;
      entries.add ( new HeaderField ( "age", "")) ;
      entries.add ( new HeaderField ( "allow", "")) ;
      entries.add ( new HeaderField ( "authorization", "")) ;
      entries.add ( new HeaderField ( "cache-control", "")) ;
      entries.add ( new HeaderField ( "content-disposition", "")) ;
      entries.add ( new HeaderField ( "content-encoding", "")) ;
      entries.add ( new HeaderField ( "content-language", "")) ;
      entries.add ( new HeaderField ( "content-length", "")) ;
      entries.add ( new HeaderField ( "content-location", "")) ;
      entries.add ( new HeaderField ( "content-range", "")) ;
      entries.add ( new HeaderField ( "content-type", "")) ;
      entries.add ( new HeaderField ( "cookie", "")) ;
      entries.add ( new HeaderField ( "date", "")) ;
      entries.add ( new HeaderField ( "etag", "")) ;
      entries.add ( new HeaderField ( "expect", "")) ;
      entries.add ( new HeaderField ( "expires", "")) ;
      entries.add ( new HeaderField ( "from", "")) ;
      entries.add ( new HeaderField ( "host", "")) ;
      entries.add ( new HeaderField ( "if-match", "")) ;
      entries.add ( new HeaderField ( "if-modified-since", "")) ;
      entries.add ( new HeaderField ( "if-none-match", "")) ;
      entries.add ( new HeaderField ( "if-range", "")) ;
      entries.add ( new HeaderField ( "if-unmodified-since", "")) ;
      entries.add ( new HeaderField ( "last-modified", "")) ;
      entries.add ( new HeaderField ( "link", "")) ;
      entries.add ( new HeaderField ( "location", "")) ;
      entries.add ( new HeaderField ( "max-forwards", "")) ;
      entries.add ( new HeaderField ( "proxy-authenticate", "")) ;
      entries.add ( new HeaderField ( "proxy-authorization", "")) ;
      entries.add ( new HeaderField ( "range", "")) ;
      entries.add ( new HeaderField ( "referer", "")) ;
      entries.add ( new HeaderField ( "refresh", "")) ;
      entries.add ( new HeaderField ( "retry-after", "")) ;
      entries.add ( new HeaderField ( "server", "")) ;
      entries.add ( new HeaderField ( "set-cookie", "")) ;
      entries.add ( new HeaderField ( "strict-transport-security", "")) ;
      entries.add ( new HeaderField ( "transfer-encoding", "")) ;
      entries.add ( new HeaderField ( "user-agent", "")) ;
      entries.add ( new HeaderField ( "vary", "")) ;
      entries.add ( new HeaderField ( "via", "")) ;
      entries.add ( new HeaderField ( "www-authenticate", "")) ;
   }

   public HeaderField get ( int index) {
      return ( HeaderField) entries.get ( index) ;
   }

   /**
    * Removes the last entry until the size is within maxSize; each counts name plus value length
    * plus 32.
    */
   public void evictTo ( int maxSize) {
      while ( entriesSize > maxSize) {
         // The oldest added entry is last, since new ones are inserted at 62.
         int currEntry = entries.size() - 1;
         HeaderField pair = ( HeaderField) entries.get ( currEntry) ;
         // remove by object drops the first equal field, which may be a fixed entry if it matches.
         entries.remove ( pair) ;
         entriesSize -= pair.getName().length() + pair.getValue().length() + 32;
      }
   }

   public void add ( String key, String value) {
      // Index 62 follows the 61 fixed entries, so the newest entry is always first in the added
      // area.
      entries.add ( 62, new HeaderField ( key, value)) ;
      // Size counts name and value length plus 32; for "a" and "bc", 1 + 2 + 32 = 35.
      entriesSize += key.length() + value.length() + 32;
   }

   public int indexOfPair ( HeaderField pair) {
      // Returns the first match, so fixed entries win over added ones; -1 if none.
      for ( int ii = 1; ii < entries.size(); ii++ ) {
         if ( ( (HeaderField) entries.get ( ii)).getName().equals ( pair.getName())
            && ( ( HeaderField) entries.get ( ii)).getValue().equals ( pair.getValue())) {
            return ii;
         }
      }

      return -1;
   }

   public int indexOfName ( String name) {
      int index = -1;
      for ( int ii = 1; ii < entries.size(); ii++ ) {
         if ( ( (HeaderField) entries.get ( ii)).getName().equals ( name)) {
            index = ii;
            break;
         }
      }

      return index;
   }
}
