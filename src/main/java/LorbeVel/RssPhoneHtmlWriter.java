package LorbeVel;

import java.util.Vector;

/**
 * Writes RSS items as a jQuery Mobile document: a list page whose entries link to one page per
 * item. The list streams out at each flush, while item pages build up in itemPages.
 */
public class RssPhoneHtmlWriter implements RequestHandler3
{
    //-------------------------------
    // Internal members
    //-------------------------------

    private StringBuffer html = new StringBuffer();
    private StringBuffer itemPages = new StringBuffer();
    private StringBuffer notes = new StringBuffer();    
    private AttributeItem reader = null;
    private OperationInfo operation = null;
    private int itemCounter = 1;
    /**
     * Only ever set to true; once ex_non_rss is seen it stays on for later calls.
     */
    private boolean excludeNonRss = false;
    
    //---------------------------
    // Construction
    //---------------------------

    public RssPhoneHtmlWriter()
    {
    }

    /**
     * Writes the page header and the start of the item list.
     */

    @Override
    public void handle(CallContext2 context) throws ODataException
    {
        // See if we have the non_rss filter on
        if (ItemUtils.containsOption("ex_non_rss", context.query))
            excludeNonRss = true;
        
        // The root item is taken on the first call only.
        if (reader == null)
            reader = context.getRootItem();
        
        // Init the page title to something sane
        String pageTitle = "";

        // See if we have an operation block which can be used to suggest a page title
        if (context.state.blocks.size() > 0)
        {
            // An open script block supplies the operation; without one, the "_opname" value names
            // a state variable that holds it.
            ScriptBlock block = (ScriptBlock)context.state.blocks.peek();
            if (block != null)
                operation = block.getInfo();
        }
        else
        {
            pageTitle = reader.getFirstValue("_opname", false);

            if (pageTitle != null)
                operation = (OperationInfo)context.state.variables.get(pageTitle);
        }

        // Use operation title if is it defined
        if (operation != null && !ItemUtils.isBlank(operation.title))
            pageTitle = operation.title;

        html.append(htmlHead(pageTitle));

        html.append("<div data-role=\"page\" id=\"items\">\n  <div data-role=\"header\">\n");
        html.append("    <h1>").append(ItemUtils.escapeHtml(pageTitle)).append("</h1>\n");
        html.append("  </div>\n  <div data-role=\"content\">\n    <ul data-role=\"listview\" data-filter=\"true\">\n");
        
        // Sends the page head and the list start right away and empties the html buffer.
        flush(context);
    }

    @Override
    public void visit(CallContext2 context, AttributeItem item) throws ODataException    
    {
        // Ids run item1, item2 and on for each writer, and link each list entry to its item page.
        String itemId = "item"+itemCounter++;
        // Title values are escaped; an item with none is named like "Untitled item3".
        String itemName = joinValuesAfter(item.getValues("rss:title", true),"Untitled " + itemId, true);
        
        html.append("      <li>\n");

        String infoUrl = joinValues(item.getValues("rsb:infourl", true));
        
        if (!ItemUtils.isBlank(infoUrl))
            html.append("        <h3 class=\"ui-li-heading\"><a href=\"").append(infoUrl).append("\" rel=\"external\">").append(itemName).append("</a></h3>\n");

        // Every item gets a link to its own page, after the external link if there is one.
        html.append("        <h3 class=\"ui-li-heading\"><a href=\"#").append(itemId).append("\">").append(itemName).append("</a></h3>\n");

        String shortDesc = joinValues(item.getValues("phone:shortdesc", true));
        
        if (!ItemUtils.isBlank(shortDesc))
            html.append("        <p class=\"ui-li-desc\">").append(shortDesc).append("</p>\n");
        
        html.append("      </li>\n");        

        // The list entry goes out per item, but the item page is only buffered.
        flush(context);

        itemPages.append("<div data-role=\"page\" id=\"").append(itemId).append("\">\n");        
        itemPages.append("  <div data-role=\"header\">\n");
        itemPages.append("    <h1>").append(itemName).append("</h1>\n");        
        itemPages.append("  </div>\n  <div data-role=\"content\">\n");
        
        Vector names = item.matchNames((String)null,false);
        
        if (names.size() > 0)
        {
        }

        StringBuffer buf = new StringBuffer();
        KeyInfo2 definition;
        String value;

        // Loop over each visible property and format its display value into a text buffer
        
        for(int j=0;j<names.size();j++)
        {              
            String name = (String)names.elementAt(j);                              
            definition = ItemUtils.parseKey(name, false);
            
            // Names that do not parse as keys are skipped.
            if (definition == null)
                continue;

            // Skip non rss items if we don't want them
            if (definition.source != null && !definition.source.equals("rss") && excludeNonRss)
                continue;
            
            // Title and description are written straight to the item page
            StringBuffer sb = buf;
                    
            // Title and description go straight to the item page, ahead of the other fields, which
            // collect in buf and follow after the loop.
            if (definition.comment.equals("rss:title") || definition.comment.equals("rss:description"))
                sb = itemPages;
            
            sb.append("<h4>").append(definition.comment).append("</h4>\n");
                            
            // Description values stay unescaped so their markup renders; all other values are
            // escaped.
            value = joinValuesEscaped(item.getValues(name, true),!definition.comment.equals("rss:description"));
            
            // Values starting with an http or https scheme, in any case, become external links.
            if (value.toLowerCase().startsWith("http://") || value.toLowerCase().startsWith("https://"))
                sb.append("<a href=\"").append(value).append("\" rel=\"external\">").append(value).append("</a>");
            else
                sb.append(value).append("\n");
        }
        
        itemPages.append(buf);
        
        itemPages.append("  </div>\n</div>\n");
    }

    //-----------------------------
    // XHtml writer
    //-----------------------------

    public static String htmlHead(String pageTitle)
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("<!DOCTYPE html>\n<html>\n  <head>\n");        
        buf.append("    <title>").append(ItemUtils.escapeHtml(pageTitle)).append("</title>\n");
        buf.append("    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf8\" />\n");
        buf.append("    <link rel=\"stylesheet\" href=\"http://code.jquery.com/mobile/1.0a2/jquery.mobile-1.0a2.min.css\" />\n");
        buf.append("    <script src=\"http://code.jquery.com/jquery-1.4.4.min.js\"></script>\n");
        buf.append("    <script language=javascript>\n");
        buf.append("      $(document).bind(\"mobileinit\",function(){$.mobile.ajaxFormsEnabled=false;});\n");
        buf.append("    </script>\n");
        buf.append("    <script src=\"http://code.jquery.com/mobile/1.0a2/jquery.mobile-1.0a2.min.js\"></script>\n");        
        buf.append("  </head>\n<body>\n"); 

        return buf.toString();
    }

    public static String htmlFooter()
    {
        return "</body>\n</html>";
    }

    /**
     * Null type, value and description become empty. Choices give a select with the matching value
     * marked selected; otherwise an input, with the type forced to password when the name contains
     * "password".
     */
    public static String fieldMarkup(String name, String id, String type, String value, String description, java.util.Vector choices)
    {
        if (type == null)
            type = "";
        if (value == null)
            value = "";
        if (description == null)
            description = "";

        StringBuffer buf = new StringBuffer();
        
        buf.append("    <div data-role=\"fieldcontain\">\n");        
        buf.append("      <label for=\"").append(ItemUtils.escapeHtml(id)).append("\">").append(ItemUtils.escapeHtml(name)).append(":</label>\n");

        if (choices != null && choices.size() > 0)
        {
            buf.append("    <select name=\"").append(ItemUtils.escapeHtml(name)).append("\" id=\"").append(ItemUtils.escapeHtml(id)).append("\">\n");            
            
            for(int i=0;i<choices.size();i++)
            {
                buf.append("      <option value=\"").append(ItemUtils.escapeHtml((String)choices.get(i))).append("\"");

                if (value.equals(choices.get(i)))
                    buf.append(" selected=\"true\"");

                buf.append(">").append(ItemUtils.escapeHtml(((String)choices.get(i))));
                buf.append("</option>\n");
            }

            buf.append("    </select>\n");
        }
        else
        {
            if (name.toLowerCase().indexOf("password") >= 0)
                type = "password";            

            // "multiline" or "multi-line", in any case, gives a 40 by 8 textarea.
            if (type.toLowerCase().equals("multiline") || type.toLowerCase().equals("multi-line"))
            {
            buf.append("      <textarea cols=\"40\" rows=\"8\" name=\"").append(ItemUtils.escapeHtml(name));
            buf.append("\" id=\"").append(ItemUtils.escapeHtml(id)).append("\">");
            buf.append(ItemUtils.escapeHtml(value));
            buf.append("</textarea>\n");
            }
            else
            {
                buf.append("<input type=\"").append(ItemUtils.escapeHtml(type));
                buf.append("\" name=\"").append(ItemUtils.escapeHtml(name));
                buf.append("\" id=\"").append(ItemUtils.escapeHtml(id));
                buf.append("\" value=\"").append(ItemUtils.escapeHtml(value)).append("\" />\n");
            }
        }
        
        buf.append("<p>").append(ItemUtils.escapeHtml(description)).append("</p>\n");
        buf.append("    </div>\n");

        return buf.toString();
    }

    //---------------------------
    // Internal helper methods
    //---------------------------

    private void flush(CallContext2 context) throws ODataException
    {
        try
        {
            // Encode and write the buffered HTML
            byte[] b;

            b = StringUtil.toBytes(html.toString());

            if (context.output != null)
            {
                context.output.write(b);
                context.output.flush();
            }

            // The buffer is emptied only after a write succeeds, and its content is dropped when
            // there is no output.
            html = new StringBuffer();        
        }
        catch(Exception e)
        {
            throw new ODataException("rsb:iphone_repsonse","Unable to write Phone HTML to the response." + "The write failed because of the following error." + CodedException.messageOf(e));
        }

    }

    private static String joinValues(Vector v)
    {
        return joinValuesAfter(v,"", true);
    }
    
    private static String joinValuesEscaped(java.util.Vector v, boolean escape)
    {
        return joinValuesAfter(v,"", escape);
    }

    /**
     * A null or empty vector yields the default dv; a single value replaces it.
     */
    private static String joinValuesAfter(java.util.Vector v,String dv, boolean escape)
    {
        String s = dv;

        if (v == null)
            return s;

        if (v.size() == 1)
        {
            if (escape)
                s = ItemUtils.escapeHtml((String)v.elementAt(0));
            else
                s = (String)v.elementAt(0);
        }
        else
        {
            for(int i=0;i<v.size();i++)
            {
                if (i != 0)
                    s += "<br/>";

                if (escape)
                    s += ItemUtils.escapeHtml((String)v.elementAt(i));
                else
                    s += (String)v.elementAt(i);
            }
        }

        return s;
    }
}
