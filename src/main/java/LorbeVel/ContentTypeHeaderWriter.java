package LorbeVel;

class ContentTypeHeaderWriter extends HttpResponseHandler2 {

  public ContentTypeHeaderWriter(DataSession state, JsonBase md) throws ODataException {
    super(state);
    this.md = md;
  }

  public void closeStreams(boolean value) {
    // When true, later Content-Type headers no longer update the markup.
    suppressed = value;
  }

  @Override
  public void onHeader(String name, String value) {
    super.onHeader(name, value);
    if (md != null && !suppressed && name.equals("Content-Type")) {
      // A gzipped response clears the markup to null instead of keeping the header value.
      md.setMarkup(isGzipped() ? null : value);
    }
  }
  private final JsonBase md;
  private boolean suppressed;
}
