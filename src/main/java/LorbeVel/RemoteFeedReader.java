package LorbeVel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a feed from baseUrl plus path line by line through a FeedParser and turns any failure into
 * a "rsb:remote_feed_call" error naming the URL.
 */
public class RemoteFeedReader implements ChunkHandler
{
  private String path = "";
  private FeedParser feedParser = null;
  private String baseUrl = "";
  private URLConnection connection = null;

  public RemoteFeedReader(String baseUrl)
  {
    this.baseUrl = baseUrl;
  }

  private void writeRequestBody(AttributeItem body)
    throws Exception
  {
    this.connection.setDoOutput(true);
    OutputStreamWriter os = new OutputStreamWriter(this.connection.getOutputStream());
    String str = ItemUtils.serialize(body);
    os.write(str);
    os.close();
  }

  @Override
  public void handle(CallContext2 context, boolean flag)
    throws ODataException
  {
    String url = this.baseUrl + this.path;
    try
    {
      // A matching override with method POST or PUT makes this a write request carrying the
      // context body; otherwise the connection's default method is used.
      RequestOverride override = (RequestOverride)context.overrides.get(ItemUtils.normalizeKey(url));
      this.connection = new URL(url).openConnection();
      this.feedParser = new FeedParser(context);

      AttributeItem body = context.getBody();

      if ((override != null) && (override.method != null)) {
        if (("POST".equals(override.method)) || ("PUT".equals(override.method))) {
          ((HttpURLConnection)this.connection).setRequestMethod(override.method);
          writeRequestBody(body);
        }
      }

      BufferedReader reader = new BufferedReader(new InputStreamReader(this.connection.getInputStream(), "UTF-8"));
      String str;
      while ((str = reader.readLine()) != null)
        this.feedParser.parseText(str);
      // An error the parser found in the feed text also fails the call, even though the HTTP read
      // succeeded.
      if (this.feedParser.getErrorCode() != null)
        throw new ODataException(this.feedParser.getErrorCode(), this.feedParser.getErrorMessage());
    }
    catch (CodedException error) {
      throw new ODataException("rsb:remote_feed_call", "Failed to get the feed '" + url + "' because of the following error. " + error.getMessage());
    }
    catch (Exception error)
    {
      throw new ODataException("rsb:remote_feed_call", "Failed to get the feed '" + url + "' because of the following error. " + error.getMessage());
    }
  }
}
