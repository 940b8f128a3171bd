package LorbeVel;

public class XmlElementHandler extends OutputHandler
{
  /**
   * Created lazily in openSource; writeString, start and writeChars need openSource to have run
   * first.
   */
  public JsonBase writer;

  public XmlElementHandler()
    throws ODataException {}

  public XmlElementHandler(ConfigSession config) throws ODataException { super(config); }

  public XmlElementHandler(ConfigSession config, boolean parseNumbers)
    throws ODataException
  {
    super(config, parseNumbers);
  }

  @Override
  public void writeString(String OutputData) {
    this.writer.setMarkup(OutputData);
  }

  @Override
  public void openSource(ConfigSession config) throws ODataException {
    if (this.writer == null) {
      this.writer = new JsonBase(config);
    }
    this.writer.setTypedValues(true);
    this.writer.setKeepOrder(false);
    loadOptions(config);

    // A single subrepeat element is registered as one path, and several as a list.
    if (this.subRepeatElements.size() == 1)
      this.writer.addMatchPath(this.subRepeatElements.get(0));
    else {
      this.writer.addMatchPaths(this.subRepeatElements);
    }
    this.writer.setStringNames(this.aggregateNames);
    this.writer.setTextNames(this.delimitedNames);

    // A repeat element is set only when the RepeatElementName property is non-empty.
    if (!StringUtils.isNullOrEmpty(config.getProperty("RepeatElementName")))
      this.writer.setRepeatElement(true, config.getProperty("RepeatElementName"));
  }

  @Override
  public void writeValue(Object obj)
  {
    // Anything other than a TokenHandler is ignored.
    if ((obj != null) && ((obj instanceof TokenHandler)))
      this.writer.setHandler((TokenHandler)obj);
  }

  @Override
  public void start() throws ODataException {
    if (this.repeatElementPaths.size() == 1)
      this.writer.initWithPath(this.elementNames, this.repeatElementPaths.get(0), true);
    else
      this.writer.init(this.elementNames, this.repeatElementPaths, true);
  }

  @Override
  public void writeChars(char[] A, int sz, int hided)
    throws Exception
  {
    this.writer.parseChars(A, sz, hided);
  }

  @Override
  public void finish() throws ODataException {
    // The null check below comes after getItemCount, so a null writer fails here before reaching
    // it.
    this.depth = this.writer.getItemCount();

    if (this.writer != null)
      this.writer.endItem();
  }
}
