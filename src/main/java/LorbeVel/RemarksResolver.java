package LorbeVel;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Finds the error an OData response body carries (for example one part of a $batch response):
 * the error message, preceded by the error code when there is one. A body that holds no error
 * gives the default message.
 */
final class RemarksResolver {

  private RemarksResolver() {
  }

  /**
   * @param payload the response body
   * @param format JSON or XML
   * @param xmlCodeElement the XML element holding the code; empty for {@code code}
   * @param xmlMessageElement the XML element holding the message; empty for {@code message}
   * @param codePath the JSON path of the code, such as /json/error/code
   * @param messagePath the JSON path of the message, such as /json/error/message
   * @param defaultMessage what is returned when the body holds no error
   */
  static String resolveRemarks(String payload, String format, String xmlCodeElement,
      String xmlMessageElement, String codePath, String messagePath, String defaultMessage) {
    if (payload == null || payload.trim().length() == 0) {
      return defaultMessage;
    }
    String body = payload.trim();
    String code = null;
    String message = null;
    try {
      if ("XML".equalsIgnoreCase(format) || body.startsWith("<")) {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
        Element root = doc.getDocumentElement();
        if (root != null && "error".equals(localName(root))) {
          code = childText(root, StringUtils.isNullOrEmpty(xmlCodeElement) ? "code" : xmlCodeElement);
          message = childText(root, StringUtils.isNullOrEmpty(xmlMessageElement) ? "message" : xmlMessageElement);
        }
      } else {
        JsonPath json = JsonPath.parse(body);
        if (!StringUtils.isNullOrEmpty(messagePath)) {
          message = json.extract(toJsonPath(messagePath));
          if (message != null && message.trim().startsWith("{")) {
            // OData 2/3: "message": {"lang": "en-US", "value": "..."}
            message = JsonPath.parse(message).extract("$.value");
          }
        }
        if (!StringUtils.isNullOrEmpty(codePath)) {
          code = json.extract(toJsonPath(codePath));
        }
      }
    } catch (Exception e) {
      // not an error document
      return defaultMessage;
    }
    if (StringUtils.isNullOrEmpty(message) && StringUtils.isNullOrEmpty(code)) {
      return defaultMessage;
    }
    if (StringUtils.isNullOrEmpty(code)) {
      return message;
    }
    return StringUtils.isNullOrEmpty(message) ? code : code + ": " + message;
  }

  /** /json/error/message becomes $.error.message. */
  private static String toJsonPath(String path) {
    String p = path.trim();
    if (p.startsWith("/json")) {
      p = p.substring(5);
    }
    return "$" + p.replace('/', '.');
  }

  private static String localName(Element e) {
    return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
  }

  private static String childText(Element parent, String name) {
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i) instanceof Element && name.equals(localName((Element) children.item(i)))) {
        return children.item(i).getTextContent().trim();
      }
    }
    return null;
  }
}
