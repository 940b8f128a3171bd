package LorbeVel;

import java.util.Vector;

/**
 * Adds delta-tracking request settings and copies the delta token and deleted-row keys onto each
 * response row.
 */
public class DeltaLinkHandler {

   private String queryString;

   private String deltaToken;

   private boolean hasDeltaToken;

   protected Parameters request;

   protected Connection2 context;

   protected ExprParser options;

   private ColumnList< ColumnSpec > deltaColumns;

   public DeltaLinkHandler(Parameters request, Connection2 context, ExprParser options)
   {
      this.request = request;
      this.context = context;
      this.options = options;
   }

   private boolean isVersion4OrLater()
      throws ODataException
   {
      // A version value that is missing or cannot be parsed counts as 0.0, so only versions 4.01
      // and above use the newer removed-row path.
      return StringUtils.toDouble(this.request.get("odataversion"), 0.0) >= 4.01;
   }

   /**
    * Modify the request headers so that the next link with delta token is returned.
    * 
    * @throws ODataException 
    */
   public void applyDeltaHeaders()
      throws ODataException
   {
      // The element mappings must be in place before the query string is captured and the headers
      // are changed.
      addDeltaPathMappings();

      queryString = PayloadWriter.buildQueryString(options.getQuery());
      if (!TextUtils.isEmpty(this.queryString))
      {
         // The current query options are sent as the value of the delta token parameter, followed
         // by "&".
         request.set("customqueryoptions", getDeltaTokenParam() + "=" + queryString + "&");
      }

      boolean found = false;
      int nHdr = request.count("header:name");
      int i = 1;
      // Header indexes are 1-based. If no Prefer header is found, the loop leaves i at nHdr + 1,
      // which is the next free slot.
      for ( ; i <= nHdr; i++)
      {
         String name = request.get("header:name#" + i);
         if (TextUtils.equalsIgnoreCase(name, "Prefer"))
         {
            found = true;
            break;
         }
      }
      String odatatrack = "odata.track-changes";
      if (!found)
      {
         // i is one past the last header here
         request.set("header:name#" + i, "Prefer");
         request.set("header:value#" + i, odatatrack);
      }
      else
      {
         String s = request.get("header:value#" + i);
         // The track-changes value is appended only once, so calling this again does not duplicate
         // it.
         if (!TextUtils.containsItem(s,  odatatrack, true))
            request.set("header:value#" + i, TextUtils.isEmpty(s) ? odatatrack : s + "," + odatatrack);
      }
   }

   /**
    * Applies the delta token and the key of removed rows to a response row.
    */
   public void processDeltaResponse( ConnectionProperties response )
      throws ODataException
   {
      // hasQueryString is true only after applyDeltaHeaders has run.
      if (hasQueryString())
      {
         response.set("deltaisdeleted", String.valueOf(TextUtils.equalsIgnoreCase(response.get("deltaoperation"), "deleted")));
      }
      // The first non-empty token seen is kept and stamped onto every later row of the response.
      if (!hasDeltaToken)
      {
         String deltalink = response.get("nextdeltatoken");
         if (!TextUtils.isEmpty(deltalink))
         {
            String token = extractDeltaToken(deltalink);
            if (token != null) {
               deltaToken = token;
               hasDeltaToken = true;
            }
         }
      }

      if (hasDeltaToken)
         response.set("nextdeltatoken", deltaToken);

      if (TextUtils.equalsIgnoreCase(response.get("deltaisdeleted"), "true"))
      {
         String id = response.get("id");
         if (TextUtils.isEmpty(id))
            id = response.get("@id");
         applyIdKey(response, id);
      }
   }

   public boolean hasQueryString()
   {
      return queryString != null;
   }

   /**
    * The name of the key used to retrieve the {@code @odata.deltaLink}.
    *
    * @return  the delta link key
    */
   protected String getDeltaLinkKey()
   {
      return "[@odata.deltaLink]";
   }

   /**
    * When the row has been removed, this relative path can be used to retrieve the type of removal. 
    * @return the path of the removal reason
    * @throws ODataException
    */
   protected String getRemovedReasonPath()
      throws ODataException
   {
      return isVersion4OrLater() ? "value/@removed/reason" : "value/reason";
   }

   protected String getDeltaTokenParam()
   {
      return "$deltatoken";
   }

   protected String extractDeltaToken( String deltalink )
      throws ODataException
   {
      // Parse the query string of the link and look for the delta token parameter.
      int found = deltalink.indexOf( "?" );
      if (found != -1)
      {
         String querystring = deltalink.substring(found + 1);
         Vector< String > deltaNames = new Vector< String >();
         Vector< String > deltaValues = new Vector< String >();
         TextUtils.parseQuery( querystring, deltaNames, deltaValues );
         found = deltaNames.indexOf( getDeltaTokenParam() );
         if (found != -1)
            return deltaValues.get( found );
      }
      // If the link has no query part or no token parameter, the whole link is used as the token.
      return deltalink;
   }

   private void addDeltaPathMappings()
      throws ODataException
   {
      // Path elements pointing to the next link and reason.
      int pathCount = request.count("elementmap:path");
      request.setValueAt("elementmap:name", "nextdeltatoken", pathCount);
      request.setValueAt("elementmap:path", getDeltaLinkKey(), pathCount);

      request.setValueAt("elementmap:name", "deltaoperation", pathCount + 1);
      request.setValueAt("elementmap:path", getRemovedReasonPath(), pathCount + 1);
   }

   protected void applyIdKey( ConnectionProperties properties, String id )
      throws ODataException
   {
      if ( TextUtils.isEmpty(id) )
         return;

      if (deltaColumns == null)
         loadKeyProperties();

      // The id will either be an untyped quoted value or an equals delimited key pair strings.
      // When it is unquoted, we will have to try to guess if there is a single key column.
      String[] ids = ODataFormatter.splitTypeArguments(id);
      if (ids.length == 0)
      {
         if (deltaColumns.size() == 1)
         {
            properties.set(deltaColumns.get(0).getColumn().toLowerCase(), id);
         }
      }
      else if (ids.length == 1 && ids[0].indexOf('=') == -1)
      {
         if (deltaColumns.size() == 1)
         {
            id = stripQuotes(ids[0]);
            properties.set(deltaColumns.get(0).getColumn().toLowerCase(), id);
         }
      }
      else
      {
         // In key=value pairs, names are lowercased and parts without "=" are skipped.
         for (String anId : ids)
         {
            int equalPos = anId.indexOf('=');
            if (equalPos == -1)
               continue;

            String value = anId.substring(equalPos + 1);
            properties.set(anId.substring(0, equalPos).toLowerCase(), stripQuotes(value));
         }
      }
   }

   private static String stripQuotes( String value )
   {
      // Removes one pair of single quotes only; for example "'a'" gives "a", while "'" stays as it
      // is.
      if (value.length() >= 2 && value.charAt( 0 ) == '\'' && value.charAt( value.length() - 1 ) == '\'')
         return value.substring( 1, value.length() - 1 );
      return value;
   }

   private void loadKeyProperties()
      throws ODataException
   {
      deltaColumns = new ColumnList< ColumnSpec >();
      for (ColumnSpec property : ConfigLoader.loadColumns(context, options.getQuery().getName()))
      {
         // Loading stops once two key columns are found, because the callers only need to tell one
         // key apart from several.
         if (property.isFixedScale())
            deltaColumns.add(property);

         if (deltaColumns.size() > 1)
            break;
      }
   }
}
