package LorbeVel;

/**
 * Reads Azure blob storage as a file tree: prepare classifies a node, run downloads it in ranges,
 * query lists a directory level.
 */
public class BlobFileSystem implements RequestHandler2 {

  private final AzureBlobConnection connection;
  private final DataSession settings;
  private final HttpResponseHandler2 listener;
  /**
   * Index of the last byte of the blob being downloaded; 0 means its length has not been fetched
   * yet.
   */
  private long lastIndex = 0;
  /**
   * Next byte to download; kept between calls so a later run resumes where the last one stopped.
   */
  private long position = 0;
  /**
   * Event handler, or the listener when there is none, seen at the last reset; a different one
   * restarts the download.
   */
  private Object cachedKey;

  public BlobFileSystem( DataSession source, HttpResponseHandler2 handler ) throws ODataException {
    settings = source;
    listener = handler;
    connection = new AzureBlobConnection( source );
    cachedKey = source.getEventHandler();

    if ( cachedKey == null ) {
      cachedKey = source.getListener();
    }
  }

  @Override
  public NodeStatus prepare( StorageNode entry ) throws ODataException {
    // The container is the leading part of the path and the blob name is the rest, so the
    // substring below relies on the path starting with it.
    String container = FileUriUtils.firstSegment( entry.getAbsolutePath() );
    String blob;

    if ( StringUtils.isEmpty( container ) ) {
      throw ErrorFactory3.newError( "Blob container not specified." );
    }

    blob = FileUriUtils.removeLeadingSeparator( entry.getAbsolutePath().substring( container.length() ) );

    // A path naming only a container is a directory once the container is checked.
    if ( StringUtils.isEmpty( blob ) ) {
      connection.setContainerName( container );

      try {
        connection.getContainerInfo();
      } catch ( Exception ex ) {
        connection.handleError( entry.getAbsolutePath(), ex );
      }
      return NodeStatus.directory();
    }

    try {
      verifyDirectory( entry );
    } catch ( HttpException ex ) {
      // Any other error is rethrown; only this code falls through to the listing check.
      if ( ex.getCode() != 524290 ) {
        throw ex;
      }
      // uri could be directory path but not exist
      // check for listing
      connection.setContainerName( container );
      connection.setPrefix( blob );
      connection.setDelimiter( "/" );
      // One result is enough to tell whether anything lies under the prefix.
      String previousMaxResults = connection.addOption( "MaxResults" );
      connection.addOption( "MaxResults=1" );
      connection.addOption( "StorePrefixList=true" );

      try {
        connection.listBlobs();
      } catch ( Exception ex2 ) {
        connection.handleError( entry.getAbsolutePath(), ex2 );
      } finally {
        connection.addOption( "MaxResults=" + previousMaxResults );
      }

      // Any blob or sub-prefix under the name makes it a directory even though no blob has that
      // exact name.
      if ( connection.getBlobCount() + connection.getPrefixCount() > 0 ) {
        return NodeStatus.directory();
      }
      return NodeStatus.notFoundWith( ex );
    }

    // Headers come from the getBlobInfo call made in verifyDirectory.
    // the x-ms-resource-type header marks a directory
    if ( StringUtils.equalsIgnoreCase( connection.getResponseHeader( "x-ms-resource-type" ), "directory" )) {
      return NodeStatus.directory();
    }

    return NodeStatus.file();
  }

  private void verifyDirectory( StorageNode entry ) throws ODataException {

    String container = FileUriUtils.firstSegment( entry.getAbsolutePath() );
    String blob;

    if ( StringUtils.isEmpty( container ) ) {
      throw ErrorFactory3.newError( "Could not find Blob container!" );
    }

    blob = FileUriUtils.removeLeadingSeparator( entry.getAbsolutePath().substring( container.length() ));

    connection.setContainerName( container );

    try {
      connection.getBlobInfo( blob );
    } catch ( Exception ex ) {
      connection.handleError( entry.getAbsolutePath(), ex );
    }
  }

  @Override
  public void run( StorageNode entry ) throws ODataException {
    // A changed event handler or listener restarts the download from byte 0.
    resetIfChanged( false );

    String absolutePath = entry.getAbsolutePath(),
      container = FileUriUtils.firstSegment( absolutePath ),
      blob;

    if ( StringUtils.isEmpty( container ) ) {
      throw ErrorFactory3.newError( "Could not find Blob container!" );
    }

    blob = FileUriUtils.removeLeadingSeparator( absolutePath.substring( container.length() ));

    if ( StringUtils.isEmpty( blob )) {
      throw ErrorFactory3.newError( "Could not find Blob path!" );
    }

    listener.setAutoRetry( false );
    connection.setContainerName( container );
    connection.registerListener( listener );

    // The blob length is fetched only once per download; a resumed run keeps the earlier bounds.
    if ( lastIndex == 0 ) {

      try {
        connection.getBlobInfo( blob );
      } catch ( Exception ex ) {
        ErrorLogger.logError( ex );
        connection.handleError( blob, ex );
      }
      // Last byte index, so a 10 byte blob gives 9; an empty blob gives -1 and the loop below does
      // not run.
      lastIndex = connection.getLengthAt( 0 )  - 1;
    }

    try {

      // download the blob in ranges of at most 1048576000 bytes
      while ( position <= lastIndex ) {

        long minimum = position,
          maximum = Math.min( position + 1048576000L - 1, lastIndex );

        connection.setRange( minimum + "-" + maximum );

        try {
          connection.getBlob( blob );
        } catch ( Exception ex ) {
          ErrorLogger.logError( ex );
          connection.handleError( blob, ex );
        }

        // Advanced only after a whole range succeeds, so a failure retries from the start of that
        // range.
        position = maximum + 1;
      }
    } catch ( Exception ex ) {
      // Bytes already handed to the listener count as done, so a later run resumes after them.
      position += listener.getPendingBytes();
      throw ErrorFactory2.wrap( ex );
    }
    listener.finish();
  }

  @Override
  public ObjectFilterList query( StorageNode entry ) throws ODataException {
    String uri,
      container,
      blob;

    uri = entry.getAbsolutePath();

    // A trailing slash makes the blob part a directory prefix; an empty path stays empty.
    if( (uri.length() > 0) && !uri.endsWith( "/" )) {
      uri += "/";
    }

    container = FileUriUtils.firstSegment( uri );

    if ( StringUtils.isEmpty( container )) {
      throw ErrorFactory3.newError( "Could not find Blob container!" );
    }

    blob = FileUriUtils.removeLeadingSeparator( uri.substring( container.length() ));

    connection.setContainerName( container );
    connection.setPrefix( blob );
    connection.setDelimiter( "/" );
    connection.addOption( "StorePrefixList=true" );
    ObjectFilterList filters = RemotePaths.readFileFilter( settings );

    try {
      mainLoop:

      do {

        try {
          connection.listBlobs();
        } catch ( Exception ex ) {
          ErrorLogger.logError( ex );
          connection.handleError( blob, ex );
        }

        int blobCount = connection.getBlobCount();
        int prefixCount = connection.getPrefixCount();

        // the listing only returned the blob named by the uri itself
        if (( prefixCount == 0 ) && ( blobCount == 1 ) && ( blob != null )
               && (( connection.getBlobName( 0 ).equals( blob ))
                     || (( connection.getBlobName( 0 ) + "/" ).equals( blob )) )) {
          break mainLoop;
        }

        for ( int i = 0; i < blobCount; i++ ) {

          // Names are made relative to the listed directory; an empty result is the directory
          // entry itself and is skipped.
          String path = blob != null
              ? connection.getBlobName( i ).substring( blob.length())
              : connection.getBlobName( i );

          if ( StringUtils.isEmpty( path )) {
            continue;
          }

          // -1 when the time is not provided
          long modified = !StringUtils.isEmpty( connection.getLastModifiedText( i ))
              ? DateTimeValue.parse( connection.getLastModifiedText( i )).toMillis()
              : -1,

          created = !StringUtils.isEmpty( connection.getCreatedText( i ))
              ? DateTimeValue.parse( connection.getCreatedText( i )).toMillis()
              : -1;

          filters.addIfMatched( new StorageNode(
              settings.getAuthMode(),
              container + "/" + connection.getBlobName( i ),
              path,
              true,
              modified,
              created
          ));
        }

        for ( int i = 0; i < prefixCount; i++ ) {

          // Prefix entries are read back as options because StorePrefixList is on.
          String directoryPath = connection.addOption( "Prefix[" + i + "]" ),

            name = (( blob != null )
                ? directoryPath.substring( blob.length() )
                : directoryPath );

          // The trailing slash is dropped from directory names.
          name = StringUtils.endsWith( name, "/", false )
                     ? name.substring( 0, name.length() - 1 )
                     : name;

          if ( name != null ) {
            filters.addIfMatched( new StorageNode(
                settings.getAuthMode(),
                container + "/" + directoryPath,
                name,
                false
            ));
          }
        }

      } while ( !StringUtils.isEmpty( connection.getMarker() ));
    } finally {
      // Turned off again so later listings on the shared connection do not store prefixes.
      connection.addOption( "StorePrefixList=false" );
    }

    return filters;
  }

  @Override
  public void close() {

    if ( listener != null ) {
      listener.abort();
    }

    try {
      connection.disconnect();
    } catch ( RuntimeCryptoException ex ) {
      ErrorLogger.logFatal( ex );
    }
  }

  @Override
  public void reset() {
    resetIfChanged( true );

    if ( listener != null ) {
      listener.finish();
    }

    try {
      connection.closeResources();
    } catch ( RuntimeCryptoException ex ) {
      ErrorLogger.logFatal( ex );
    }
  }

  /**
   * Forced by reset; otherwise download progress is cleared only when the active event handler or
   * listener differs from the cached one.
   */
  private void resetIfChanged( boolean reset ) {
    Object activeKey = settings.getEventHandler();

    if ( activeKey == null ) {
      activeKey = settings.getListener();
    }

    if ( reset || ( cachedKey != activeKey )) {
      position = lastIndex = 0;
      cachedKey = activeKey;
    }
  }
}
