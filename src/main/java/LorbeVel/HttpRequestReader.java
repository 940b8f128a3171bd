package LorbeVel;

import java.net.Socket;

class HttpRequestReader extends SessionBase2 {

  private boolean inBody = false;
  private TextBuffer3 bodyBuffer = new TextBuffer3();
  private int contentLength = 0;
  private TextBuffer3 headerBuffer = new TextBuffer3();
  private SocketSession server = null;


  HttpRequestReader(SocketSession server, Socket socket, Object socketInfo, String readerName) {
    super(server, socket, socketInfo, readerName);
    this.server = server;
  }

  /**
   * Before the body starts, data is collected as header text and processed only when the read is
   * flagged complete. A GET sends its path, a Content-Length line sets the body size, and an empty
   * line with a positive length switches to body mode.
   */
  public void onData(byte[] binaryData, boolean isSocketClosed) {
    if (this.inBody) {
      this.bodyBuffer.append(binaryData);
      // The body is sent once the buffered length reaches contentLength. It is never sent when the
      // length is zero.
      if (this.bodyBuffer.length() >= this.contentLength && this.contentLength > 0) {
        this.server.sendMessage(this.socketInfo, "/", this.bodyBuffer.getText());
        this.bodyBuffer.clear();
        this.contentLength = 0;
        this.inBody = false;
        this.setLineMode(true);
      }
    } else {
      this.headerBuffer.append(binaryData);

      if (isSocketClosed) {
        if (this.headerBuffer.startsWith("GET ")) {
          // A GET line must contain a space after the path, or it is ignored and the buffer is
          // left uncleared.
          if (this.headerBuffer.length() <= 5 || this.headerBuffer.indexOf(" ", 5) < 0)
            return;
          // Keeps the text between "GET " and the last space. Example: "GET /a HTTP/1.1" becomes
          // "/a".
          this.headerBuffer.crop(4, this.headerBuffer.lastIndexOf(" "));
          this.server.sendMessage(this.socketInfo, this.headerBuffer.getText(), "");
        }

        if (this.headerBuffer.startsWith("Content-Length:")) {
          // Removes the 15-character "Content-Length:" and one following character, normally a
          // space.
          this.headerBuffer.removeStart(16);
          this.contentLength = this.headerBuffer.toInt();
        }

        if (this.headerBuffer.length() == 0 && this.contentLength > 0) {
          this.inBody = true;
          this.setLineMode(false);
        }
        this.headerBuffer.clear();
      }
    }
  }
}
