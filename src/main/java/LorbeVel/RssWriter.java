package LorbeVel;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Streams an RSS 2.0 feed: the header goes out once before the first item, and each call flushes
 * the buffer to the output.
 */
public class RssWriter implements RequestHandler3 {

  private boolean headerWritten = false;
  public AttributeItem feed = null;
  public OutputStream output = null;
  private StringBuffer buffer = new StringBuffer();
  private OperationInfo operation = null;
  private XmlNamespaceDeclaration namespaces = new XmlNamespaceDeclaration();
  private Hashtable namespaceDecls = new Hashtable();

  /**
   * Emits list and sort hints for child names with a prefix whose namespace resolves; other names
   * are skipped.
   */
  private void appendSortInfo(AttributeItem type) {
    if (type == null)
      return;
    buffer.append("<ls:treatAs>list</ls:treatAs>\n");
    buffer.append("<ls:listinfo>\n");
    Vector<String> columns = type.getChildNames("*");
    for (int i = 0; i < columns.size(); i++) {
      String name = columns.elementAt(i);
      int colon = name.indexOf(':');
      if (colon != -1) {
        String prefix = name.substring(0, colon);
        String ns = type.getNamespaceUri(prefix);
        if (ns != null) {
          String colName = name.substring(colon + 1);
          buffer.append("<ls:sort ns=\"" + ns + "\" label=\"" + colName + "\" RSBCXMLElement=\"" + colName + "\"/>\n");
        }
      }
    }

    buffer.append("</ls:listinfo>\n");
  }

  private void writeHeader(CallContext2 state, AttributeItem type) {
    headerWritten = true;
    buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    buffer.append("<rss version=\"2.0\" ");
    buffer.append("xmlns:rsb=\"http://www.feedhub.example/ns?RsbOps/v2/\" ");
    buffer.append("xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005\" ");
    buffer.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
    namespaceDecls.put("rsb", "xmlns:rsb=\"http://www.feedhub.example/ns?RsbOps/v2/\"");
    buffer.append("xmlns:x=\"http://www.feedhub.example/ns?RsbOps/v2/anonymous/\" ");
    namespaceDecls.put("x", "xmlns:x=\"http://www.feedhub.example/ns?RsbOps/v2/anonymous/\"");
    // This stored declaration has no closing quote, unlike the one written to the buffer above.
    namespaceDecls.put("ls", "xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005");
    namespaceDecls.put("dc", "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
    if (state != null && feed == null)
      feed = state.getFeed();
    if (feed != null) {
      feed.trySetValue("rss:generator", ItemUtils.escapeXml("FeedHub - http://www.feedhub.example"));
      HashMap<String, String> namespaceMap = feed.getAttributeMap();
      Enumeration<String> localNames = ItemUtils.keysOf(namespaceMap);
      while (localNames.hasMoreElements()) {
        String localName = localNames.nextElement();
        String value = namespaceMap.get(localName);
        namespaces.setNamespace(localName, value);
        // Writes only prefixes not yet declared, so the fixed prefixes are never repeated.
        if (namespaceDecls.get(localName) == null) {
          namespaceDecls.put(localName, namespaces.declaration);
          buffer.append(" " + namespaces.declaration);
        }
      }
      buffer.append(ItemUtils.toAttributes(feed, namespaceDecls, false));
    }
    if (type != null)
      buffer.append(ItemUtils.toAttributes(type, namespaceDecls, false));
    buffer.append(">");
    buffer.append("<channel>\n");
    // An explicit treatas value emits sort info only when it is "list", and is cleared so it is
    // not rendered as an element.
    if (feed != null && feed.getValues("rss:treatas", false) != null) {
      if (feed.getFirstValue("rss:treatas", false).equals("list"))
        appendSortInfo(type);
      feed.putAttribute("rss:treatas", (String) null);
    } else {
      appendSortInfo(type);
    }
    if (operation != null)
      buffer.append(operation.toXml());
    if (feed != null) {
      ElementWriter writer = new ElementWriter(namespaceDecls, true, feed);
      writer.expanded = false;
      buffer.append(writer.render());
    } else {
      buffer.append("<generator>" + ItemUtils.escapeXml("FeedHub - http://www.feedhub.example") + "</generator>");
    }
  }

  @Override
  public void visit(CallContext2 state, AttributeItem type) throws ODataException {
    if (!headerWritten) {
      writeHeader(state, type);
      headerWritten = true;
    }
    ElementWriter writer = new ElementWriter(namespaceDecls, false, type);
    if (state != null && !state.state.nested)
      writer.expanded = false;
    buffer.append(writer.render());
    // Each item is flushed right away rather than held until the footer.
    flushOutput(state);
  }

  public void writeFooter(CallContext2 state) throws ODataException {
    if (!headerWritten) {
      writeHeader(state, null);
      headerWritten = true;
    }
    buffer.append("</channel>\n");
    buffer.append("</rss>\n");
    flushOutput(state);
  }

  private void flushOutput(CallContext2 state) throws ODataException {
    try {
      OutputStream output = null;
      output = this.output;
      byte[] bytes = StringUtils.toBytes(buffer.toString());
      // An output set on the writer takes precedence over the one from the call state; with
      // neither, the text is dropped but the buffer still empties.
      if (output == null && state != null && state.output != null)
        output = state.output;
      if (output != null) {
        output.write(bytes);
        output.flush();
      }
      buffer = new StringBuffer();
    } catch (Exception e) {
      throw new ODataException("rsb:rss_repsonse", "Unable to write RSS to the response.The write failed because of the following error." + CodedException.messageOf(e));
    }
  }

  public void writeError(CallContext2 state, ODataException e) throws ODataException {
    String msg = "" + e.getMessage();
    if (!headerWritten) {
      // Always false, so the HTTP error branch below never runs.
      boolean isHttp = false;
      ConnectionMapEntry entry = ConnectorRegistry.getCurrent();
      if (entry != null && isHttp) {
        try {
          ResponseHolder responseListener = entry.getResponse();
          responseListener.sendError(501, msg);
        } catch (Exception ex) {
        }
      }
      if (state != null && feed == null)
        feed = state.getFeed();
      // Error text becomes the channel title and description, so it only shows if no header has
      // been written yet.
      if (feed != null) {
        feed.addAttribute("rss:title", "Error: " + msg);
        feed.addAttribute("rss:description", "Error Code: " + e.getCode() + " -- Error Description: " + msg);
      }
      writeHeader(state, null);
      headerWritten = true;
    }
    buffer.append("<rsb:ecode>" + ItemUtils.escapeXml(e.getErrorCode()) + "</rsb:ecode>");
    buffer.append("<rsb:emessage>" + ItemUtils.escapeXml(msg) + "</rsb:emessage>");
    flushOutput(state);
  }

  @Override
  public void handle(CallContext2 state) throws ODataException {
    if (feed == null)
      feed = state.getFeed();
    // An active script's info wins over an operation named by "_opname".
    if (state.state.scripts.size() > 0) {
      ScriptBlock child = (ScriptBlock) state.state.scripts.peek();
      if (child != null)
        operation = child.getInfo();
    } else {
      String type = feed.getFirstValue("_opname", false);
      if (type != null)
        operation = (OperationInfo) state.state.operations.get(type);
    }
  }
}
