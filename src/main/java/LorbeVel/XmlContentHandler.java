package LorbeVel;

import java.util.Enumeration;

public class XmlContentHandler extends OutputHandler {

  public XmlWriterBase writer; 

  public XmlContentHandler() throws ODataException {}
  
  public XmlContentHandler(ConfigSession config) throws ODataException {
    super(config);
  }

  @Override
  public void writeString(String value) {
    writer.writeRaw(value);
  }

  @Override
  public void openSource(ConfigSession config) throws ODataException {
    this.loadOptions(config);
    
    // The writer is created only when it is not already set, so a writer assigned beforehand is
    // kept.
    if (writer == null) 
      writer = new XmlWriterBase(config);
    
    this.repeatElementPaths.addAll(this.subRepeatElements);
  }

  @Override
  public void writeValue(Object value) {
    // Values of any type other than ParameterValidator are ignored.
    if ((value != null) && (value instanceof ParameterValidator)) {
      writer.writeNode((ParameterValidator)value);
    }
  }
  
  @Override
  public void start() throws ODataException {
    writer.setRepeatElements(this.repeatElementPaths);

    // Aggregate names are copied into elementNames before the writer receives them. An aggregate
    // name overwrites an element name that is the same.
    if (aggregateNames.size() > 0) {
      Enumeration keys = aggregateNames.keys();
      while (keys.hasMoreElements()) {
        String name = (String)keys.nextElement();
        String element = (String)aggregateNames.get(name);
        elementNames.put(name, element);
      }
    }

    writer.setElementNames(elementNames);
  }

  @Override
  public void writeChars(char[] value, int offset, int len) throws Exception {
    writer.writeChars(value, offset, len);
  }

  @Override
  public void finish() throws ODataException {
    if (writer != null) writer.close();
  }
  
}
