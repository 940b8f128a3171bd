package LorbeVel;

/**
 * The context a query's functions run in (see {@link SqlFunction#evaluate}): the connection's
 * settings, the converter that reads argument values, and how text compares.
 */
public class FunctionContext extends AbstractContext {
  private final SchemaAccess source;
  private final ValueConverter converter;
  private final ConnectionMetadata metadata;
  private final SessionInfo session;

  /**
   * A context over the connection's settings; a null converter reads values the default way.
   */
  public FunctionContext(SchemaAccess source, ValueConverter converter, boolean caseSensitive) {
    this.source = source;
    this.converter = converter != null ? converter : new DefaultValueConverter();
    this.metadata = new ConnectionMetadata(caseSensitive);
    this.session = new SessionInfo(source);
  }

  @Override
  public boolean isCaseSensitive() {
    return this.metadata.caseSensitive;
  }

  @Override
  public SchemaAccess openSource() {
    return this.source;
  }

  @Override
  public ConnectionMetadata getMetadata() {
    return this.metadata;
  }

  @Override
  public ValueConverter getRequest() {
    return this.converter;
  }

  @Override
  public ValueConverter getResponse() {
    return this.converter;
  }

  @Override
  public SessionInfo getSession() {
    return this.session;
  }
}
