package LorbeVel;

/**
 * Mutable holder for a request. Strings and bodies start empty, status starts at -1, and digest,
 * signature and checksum stay null until set.
 */
class RequestState2 {
    public String name = "";
    public ParseState2 headers = new ParseState2();
    public byte[] body = new byte[0];
    public int status = -1;
    public byte[] rawBody = new byte[0];
    public String contentType = "";
    public ParseState2 trailers = new ParseState2();
    public byte[] digest = null;
    public String host = "";
    public String user = "";
    public String password = "";
    public String path = "";
    public byte[] signature = null;
    public byte[] checksum = null;
}
