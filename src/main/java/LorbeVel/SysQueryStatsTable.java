package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Exposes the sessions found for the given connection and Id as read-only rows of the
 * sys_querystats table.
 */
class SysQueryStatsTable extends TableBase
{

  public SysQueryStatsTable()
  {
    super( "sys_querystats" );
  }

  public void initColumns() throws Exception
  {
    columns = new ColumnSpec[5];

    columns[0] = stringColumn( 0, "Id", 255 );
    columns[1] = stringColumn( 1, "Sql", 255 );
    columns[2] = timestampColumn( 2, "StartTime" );
    columns[3] = booleanColumn( 3, "IsRunning" );
    columns[4] = intColumn( 4, "AffectedRows" );

    super.initColumns();
  }

  /**
   * The Id and ConnectionId filters are passed through, and matching is left to SessionRegistry.
   */
  public List<Parameters> getRows( Connection3 conn, ErrorReporting errors, AbstractLoadStatement node, ParamList params ) throws Exception
  {
    String uuid = getFilterValue( node, "Id", params );
    String cid = getFilterValue( node, "ConnectionId", params );

    return fetchStats( cid, uuid );
  }

  private List<Parameters> fetchStats( String cid, String uuid ) throws Exception
  {
    List list = new ArrayList();

    SessionToken[] all = SessionRegistry.findSessions( cid, uuid );

    for( int i = 0; i < all.length; i++ )
    {
      Parameters values = toRow( all[i] );
      list.add( values );
    }

    return list;
  }

  private Parameters toRow( SessionToken pd ) throws Exception
  {
    // The vector indexes below must match the column order set in initColumns.
    ColumnSpec[] cols = selectColumns( columns, null );
    HashMap map = buildColumnIndex( cols );

    Vector vector = new Vector( cols.length );
    vector.setSize( cols.length );

    vector.set( 0, pd.uuid );
    vector.set( 1, pd.ownerId );

    // A null data value gives a null StartTime rather than a formatted string.
    vector.set( 2, pd.data == null ? null : pd.data.format( "yyyy-MM-dd HH:mm:ss" ) );
    vector.set( 3, pd.enabled ? "true" : "false" );
    vector.set( 4, pd.timestamp + "" );
    RsbItem oi = new RsbItem( false, map, vector, null );
    AttributeItem ai = new AttributeItem( "", oi );
    return new FeedItemWrapper( ai, true );
  }
}
