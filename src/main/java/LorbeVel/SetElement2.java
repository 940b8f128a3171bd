package LorbeVel;

import java.util.Enumeration;
import java.util.Vector;

public class SetElement2 implements ExecutableNode {
  final static ElementKey KEY = new ElementKey("setm", "rsb:setm",
      "api:setm", "arc:setm");
  private String key = null;
  private Element element;

  private String item;
  private String namespace;
  private String text;

  public SetElement2(Element element) throws ElementException {
    this.element = element;
    this.key = KEY.keyFor(element);

    String itemVal = null;
    String setText = this.element.getValue();
    String nsVal = null;

    int i = 0;
    Enumeration en = this.element.attributes.elements();
    while (en.hasMoreElements()) {
      XmlAttribute attr = (XmlAttribute)en.nextElement();
      String key = attr.getName();
      String val = attr.getValue();
      // Only the item and ns attributes are accepted; any other attribute name throws.
      if (key.equals("item")) {
        itemVal = val;
      } else if (key.equals("ns")) {
        nsVal = val;
      } else {
        throw new ElementException(getName(),
            "Unknown attribute \"" + key + "\".", this.element);
      }
      i++;
    }
    assign(itemVal, setText, nsVal);
  }

  private void assign(String itemVal,
                      String text,
                      String ns
                      ) throws ElementException {
    this.item = itemVal;
    this.text = text;
    this.namespace = ns;
  }

  @Override
  public void accept(CallContext2 context) throws ODataException {
    // The node is pushed onto the context and popped in the finally block, so the stack stays
    // balanced even when execution fails.
    context.enter(this.element.location);
    context.push(this);

    try {
      execute(this, context);
    } catch (ODataException ex) {
      context.fail(this, ex);
      throw ex;
      }
    finally {
      context.pop(this);
    }
  }

  public static void execute(SetElement2 e, CallContext2 context
      ) throws ODataException {
    Vector commands = buildCommands(e);

    try {
      for (int i = 0; i < commands.size(); i++) {
        XmlCopyDirective.applyTo(
            (XmlCopyDirective)commands.get(i), context);
      }
    } catch (ODataException ex) {
      // The failure is rethrown with the full set text, so the message shows which block failed.
      throw new ElementException(e.getName(), "Failed to execute set code: \"" +
          e.text + "\". Error: " +
          StringUtils.describe(ex), e.element);
    }
  }

  /**
   * Each non-empty line has the form path=value and becomes one copy directive.
   */
  private static Vector buildCommands(SetElement2 e)
      throws ODataException {
    Vector list = new Vector();

    String delim = "\n";
    String[] lines = StringUtils.split(e.text, delim);
    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        String line = lines[i];
        if (StringUtils.isEmpty(line)) {
          continue;
        }
        int sep = line.indexOf('=');
        // A line without '=', or one whose '=' is the first character (an empty path), is
        // rejected.
        if (sep <= 0) {
          throw new ElementException(e.getName(),
              "Invalid set code: \"" + line + "\".", e.element);
        }
        String path = line.substring(0, sep).trim();
        String val = line.substring(sep + 1);
        val = val.trim();
        // A value opened with ''' may span several lines. Following lines are appended until one
        // ends with '''. Without a closing ''' it runs to the last line and is kept without the
        // marker.
        if (val.startsWith("'''")) {
          val = val.substring(3);
          while (!val.endsWith("'''") && (i < lines.length - 1)) {
            val = (val + delim + lines[++i]);
          }
          if (val.endsWith("'''")) {
            val = val.substring(0, val.length() - 3);
          }
        } else if (val.startsWith("\"")) {
          val = val.substring(1);
          if (val.endsWith("\"")) {
            val = val.substring(0, val.length() - 1);
          }
        }
        XmlCopyDirective cmd = new XmlCopyDirective(e.getName(), e.item,
            path, val, e.namespace, null);
        list.add(cmd);
      }
    }
    return list;
  }

  public String getName() {
    return this.key;
  }
}
