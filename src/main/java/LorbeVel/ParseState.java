package LorbeVel;

/**
 * Mutable parser state; reset must clear every buffer and flag so that a reused instance starts
 * empty.
 */
public class ParseState
  implements Cloneable
{
  /**
   * The field initializers run before the constructor body, so the buffers exist when reset calls
   * clear on them.
   */
  public ParseState()
  {
    reset();
  }

  /**
   * When a buffer or flag is added as a field, it must be cleared here as well.
   */
  public void reset()
  {
    this.m_position = 0;
    this.finished = false;
    this.m_escaped = false;
    this.m_tag = 0L;
    this.level = 0;
    this.m_instring = false;
    this.m_parameter = 0;
    this.catalog.clear();
    this.schema.clear();
    this.annotation.clear();
    this.runtime.clear();
    this.configQName.clear();
    this.query.clear();
    this.alias.clear();
    this.file.clear();
    this.helpPath.clear();
    this.loc.clear();
    this.select.clear();
    this.part.clear();
    this.text.clear();
    this.values.clear();
    this.constants.clear();
    this.element.clear();
    this.label.clear();
    this.expression.clear();
    this.harProperties.clear();
    this.type.clear();
    this.Comment.clear();
  }

  /**
   * Each getter reads the buffer of its name, except the comment, which comes from constants.
   */
  public String getCatalog()
  {
    return this.catalog.getText();
  }

  public String getSchema()
  {
    return this.schema.getText();
  }

  public String getAlias()
  {
    return this.alias.getText();
  }

  public String getComment()
  {
    return this.constants.getText();
  }

  public boolean isFinished()
  {
    return this.finished;
  }

  public String getLabel()
  {
    return this.label.getText();
  }

  public String getExpression()
  {
    return this.expression.getText();
  }

  /**
   * A shallow copy: the clone shares its TextBuffer3 instances, so clearing one also clears the
   * other's.
   */
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }

  private boolean finished = false;
  private TextBuffer3 catalog = new TextBuffer3();
  private TextBuffer3 schema = new TextBuffer3();
  private TextBuffer3 annotation = new TextBuffer3();
  private TextBuffer3 runtime = new TextBuffer3();
  private TextBuffer3 configQName = new TextBuffer3();
  private TextBuffer3 query = new TextBuffer3();
  private TextBuffer3 alias = new TextBuffer3();
  private TextBuffer3 file = new TextBuffer3();
  private TextBuffer3 helpPath = new TextBuffer3();
  private TextBuffer3 loc = new TextBuffer3();
  private TextBuffer3 select = new TextBuffer3();
  private TextBuffer3 part = new TextBuffer3();
  private TextBuffer3 text = new TextBuffer3();
  private TextBuffer3 values = new TextBuffer3();
  private TextBuffer3 constants = new TextBuffer3();
  private TextBuffer3 element = new TextBuffer3();
  private TextBuffer3 label = new TextBuffer3();
  private TextBuffer3 expression = new TextBuffer3();
  private TextBuffer3 harProperties = new TextBuffer3();
  private TextBuffer3 type = new TextBuffer3();
  private TextBuffer3 Comment = new TextBuffer3();
  private int m_position = 0;
  private boolean m_escaped = false;
  private long m_tag = 0L;
  private int level = 0;
  private boolean m_instring = false;
  private int m_parameter = 0;
}
