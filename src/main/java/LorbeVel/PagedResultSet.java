package LorbeVel;

import java.util.Hashtable;
import java.util.List;

/**
 * Pages results from a reader thread through a bounded buffer.
 */
public class PagedResultSet implements ResultPager
{
   private boolean firstPage;

   private BlockingPageBuffer pageBuffer;

   private PageReader reader;

   private final int timeoutSeconds;

   private ResultPage currentPage;

   private Connection2 context;

   private QueryRef listener;

   private long startTime;

   private long bytesRead;

   public PagedResultSet ( AbstractQueryExecutor coordinator, Connection2 context, ConfigSession credentials, Hashtable currentSchema, ResultHandle ticket,
                           QueryRef listener, Object parent, int pMode) throws ConnectorException {
      this.context = context;
      reader = new PageReader ( coordinator, context, credentials, currentSchema, ticket, listener, parent, pMode) ;
      // The buffer holds at most PageBufferMaxPages pages, 5 by default.
      pageBuffer = new BlockingPageBuffer ( context.getIntProperty ( ConnectionProperty2.PageBufferMaxPages, 5), context) ;
      firstPage = true;

      reader.start() ;
      this.listener = listener;
      this.startTime = System.currentTimeMillis() ;

      DataStatementConfig wrapper = reader.statementConfig;
      // The timeout is kept in milliseconds despite the name: 30 becomes 30000. A set value of
      // zero or less gives -1, an unset one 0.
      if ( wrapper.isTimeoutSet()) {
         int currTimeout = wrapper.timeoutOrDefault ( 0) ;
         if ( currTimeout <= 0) {
            this.timeoutSeconds = -1;
         }
         else {
            this.timeoutSeconds = currTimeout * 1000;
         }
      }
      else {
         this.timeoutSeconds = 0;
      }

      // Stored so other code on the credentials can reach the buffer.
      credentials.setObject ( "QueryPageBuffer", pageBuffer) ;
   }

   /** A page fetched by hasNext and not handed out by next yet. */
   private boolean pageReady;

   /** The token or URL of the page that follows, as the response parser records it. */
   private String nextPage;

   @Override
   public ResultPage getPage() throws ConnectorException {
      return currentPage;
   }

   @Override
   public boolean hasNext() throws Exception {
      if ( ! pageReady) {
         pageReady = fetchNextPage() ;
      }
      return pageReady;
   }

   /** The rows of the next page; null when there is none. */
   @Override
   public Object next() throws Exception {
      if ( ! hasNext()) {
         return null;
      }
      pageReady = false;
      return currentPage.getRows() ;
   }

   @Override
   public void setNextPage( String nextPage) {
      this.nextPage = nextPage;
   }

   @Override
   public String getNextPage() {
      return nextPage;
   }

   @Override
   public void closeResources() throws Exception {
      reader.close() ;
      pageBuffer.close() ;
   }

   @Override
   public boolean fetchNextPage() throws Exception {
      long timeStamp = System.currentTimeMillis() ;
      // The first pass waits without asking hasMore; later passes stop once the reader has no more
      // pages, raising the failure that ended its reading.
      while ( ! pageBuffer.hasPage()) {
         if ( ! firstPage) {
            if ( ! reader.hasMore()) {
               if ( reader.getException() != null) {
                  throw reader.getException() ;
               }
               return false;
            }
         }

         firstPage = false;
         reader.fetchWarnings() ;
      }

      // A null page, as from a poll that times out, ends paging with false.
      currentPage = pageBuffer.poll ( timeoutSeconds) ;
      if ( currentPage == null) {
         return false;
      }

      bytesRead += currentPage.size() ;

      recordStats ( getSql(), currentPage.size(), timeStamp) ;

      return true;
   }

   @Override
   public String getSql() throws Exception {
      return reader.getSql();
   }

   @Override
   public List<Parameters> getWarnings() throws Exception {
      return reader.fetchWarnings();
   }

   @Override
   public List<Parameters> getErrors() throws Exception {
      return reader.getErrors();
   }

   @Override
   public ColumnArrayMetadata getStats() throws Exception {
      return reader.getStats();
   }

   @Override
   public Exception getException() {
      return reader.getException();
   }

   private void recordStats ( String query, int bytes, long startTime) {
      ConfigLoader.logStats ( context, query, bytes, startTime) ;
   }

}
