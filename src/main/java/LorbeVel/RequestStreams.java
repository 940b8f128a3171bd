package LorbeVel;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;

class RequestStreams {

  /**
   * The argument must be an HttpServletRequest. Any other type throws ClassCastException.
   */
  public static InputStream getRequestStream(Object reqObj) throws IOException {
    HttpServletRequest req = (HttpServletRequest) reqObj;
    return req.getInputStream();
  }
}
