package LorbeVel;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * XML_EXTRACT(xml, xpath): the text the XPath selects in the XML document.
 */
public class XmlExtractFunction extends AbstractFunction {
  public XmlExtractFunction() {
    super("XML_EXTRACT", 12, 2, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(FormatUtil.asString(args[0], ""))));
      return XPathFactory.newInstance().newXPath().evaluate(FormatUtil.asString(args[1], ""), document);
    } catch (Exception ex) {
      throw ErrorMessages4.createError("Function", ErrorFormat.formatException(ex), new Object[0]);
    }
  }
}
