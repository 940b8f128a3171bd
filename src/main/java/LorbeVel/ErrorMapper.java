package LorbeVel;

/**
 * Maps raw exceptions to ODataException.
 * 
 */
public final class ErrorMapper {

  /**
   * Map raw exception to ODataException.
   * 
   * @param e
   *        Exception
   * @throws ODataException
   *         always
   */
  public static void raise(Exception e,
                           DataSession session,
                           HttpResponseHandler2 errorHolder) throws ODataException {
    // Critical errors are wrapped and rethrown at once. They skip response parsing and reporting.
    if (DbException.isFatal(e)) {
      throw ErrorFactory2.wrap((Throwable) e);
    }

    // With no holder, the raw exception is reported as it is. When a holder is given, the start of
    // the response body it kept is parsed with the response's content type.
    if (errorHolder != null) {
      // use the details of the error response, if any.
      e = mapError(e, session.getProperties(), errorHolder.getContentType(), errorHolder.getBodyBuffer().getBytes());
    }

    throwFailure(e, session);
  }

  /**
   * Get the error to report for an HTTP status code.
   * 
   * @return the error, or null
   */
  static ODataException retryError(int statusCode, String message, DataSourceException.Builder dseb, Parameters props) {
    try {
      ResponseReader ctxt = createContext(null, null);
      if (dseb != null) {
        ctxt.setRequestBuilder(dseb);
      }
      ODataException oDataException = ctxt.httpStatusError(statusCode, null);
      if (oDataException == null) {
        oDataException = buildRetryError(statusCode, message, dseb, props);
      }
      return oDataException;
    }
    catch (ODataException e) {
      // ignore
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * Build retry exception if the status code is listed in "retrystatuscodes".
   * 
   * @param statusCode
   * @param message
   * @param dseb
   * @param props
   * @return exception, or null
   */
  private static ODataException buildRetryError(int statusCode,
                                                String message,
                                                DataSourceException.Builder dseb,
                                                Parameters props) {
    try {
      // The status is matched as text against the comma-split "retrystatuscodes" list. For
      // example, "429,503" matches 503 and not 500.
      if (StringUtils.isEmpty(props.get("retrystatuscodes")) ||
            !StringUtils.contains(StringUtils.split(props.get("retrystatuscodes"), true, ","),
                                         StringUtils.toText(statusCode), true)) {
        return null;
      }
      // dseb must not be null here, or a NullPointerException is thrown. That exception is not
      // caught by this method.
      return ErrorFactory2.createHttpException(dseb.status(statusCode)
          .property("http.status_code", "" + statusCode).property("exception.code", "" + statusCode).message(message).build());
    }
    catch (ODataException e) {
      // no error, return null.
    }
    return null;
  }

  /**
   * See if we can figure out more details of error from the response.
   * 
   * @param raw
   * @param props
   * @param errResponseHeaders
   * @param responseBody
   * @return Exception
   */
  private static Exception mapError(Exception raw,
                                    Parameters props,
                                    String errResponseHeaders,
                                    byte[] responseBody) {
    String rawMessage;
    String httpMessage;
    String errorCode;
    ResponseReader topCtxt;

    try {
      rawMessage = StringUtils.messageOf(raw);
      topCtxt = createContext(props, errResponseHeaders);
      RetryRule topElt = topCtxt.parseResponse(responseBody);

      httpMessage = StringUtils.orDefault(topCtxt.getMessage(), "").trim();
      errorCode = topCtxt.getErrorCode();

      // A matched retry rule always wins. The error message comes from the HTTP response, and the
      // rule makes the error retryable with its wait time.
      if (topElt != null) {
        DataSourceException.Builder dseb = new DataSourceException.Builder().message(httpMessage).property("exception.code", errorCode);
        HttpException dse = ErrorFactory2.createHttpException(dseb.build());
        ErrorFactory2.applyRetryRule(dse, topElt);
        return dse;
      }
      // The raw error is kept when the response has no message or its message is already contained
      // in the raw message.
      if (StringUtils.isEmpty(httpMessage) || StringUtils.contains(rawMessage, httpMessage, true)) {
        return raw;
      }

      // 1. if httpMessage contains rawMessage, then use httpMessage.
      // 2. otherwise concatenate two messages.
      String composedMesg = null;
      // If both messages are equal, composedMesg stays null and the new error uses httpMessage
      // alone.
      if (!StringUtils.equal(httpMessage, rawMessage)) {
        if (StringUtils.contains(httpMessage, rawMessage, true)) {
          composedMesg = httpMessage;
        }
        else if (!StringUtils.isEmpty(rawMessage)) {
          // For example, "Timeout" and "Gateway busy" become "Timeout Gateway busy", and the raw
          // error is kept as the cause.
          composedMesg = rawMessage + " " + httpMessage;
        }
      }
      if (composedMesg != null) {
        DataSourceException.Builder dseb = new DataSourceException.Builder().message(composedMesg).property("exception.code", errorCode);
        return ErrorFactory2.createWithCause(raw, dseb.build());
      }
      // new message
      DataSourceException.Builder dseb = new DataSourceException.Builder().message(httpMessage).property("exception.code", errorCode);
      return ErrorFactory2.create(dseb.build());
    }
    catch (Exception e) {
      // ignore any error parsing
      return raw;
    }
  }

  /**
   * Report the error and throw it as ODataException.
   * 
   * @param e
   *        Exception
   * @param session
   * @throws ODataException
   */
  private static void throwFailure(Exception e,
                                  DataSession session) throws ODataException {
    // The error is always logged before it is thrown.
    Logger4 logger = session.getPool();
    if (logger != null) {
      logger.log(1, LogCategory.ERROR, e);
    }
    // Known HTTP status texts take priority over the auth check. Only the plain status error is
    // thrown, without the original cause.
    ODataException httpError = httpStatusError(e);
    if (httpError != null) {
      throw httpError;
    }

    // An expired token under the EC2 roles scheme becomes an authentication error.
    if (StringUtils.equal(session.getProperty("AuthScheme"), "AWSEC2Roles") &&
 StringUtils.contains(StringUtils.messageOf(e), "ExpiredToken", false)) {
      throw ErrorFactory2.createWithCause(e, DataSourceException.builderFor(e).category(ErrorCategory.OAUTH).build());
    }

    throw ErrorFactory2.wrap((Throwable) e);
  }

  /**
   * Ignore any cause, only give http code if any.
   * 
   * @param raw
   * @return http exception
   */
  private static ODataException httpStatusError(Exception raw) {
    String rawMessage = StringUtils.messageOf(raw);
    String code = null;
    // The checks are made in order and the first match wins. The last one maps a known service
    // message to 500.
    if (StringUtils.contains(rawMessage, "HTTP protocol error. 429", true)) {
      code = "429";
    }
    else if (StringUtils.contains(rawMessage, "HTTP protocol error. 502", true)) {
      code = "502";
    }
    else if (StringUtils.contains(rawMessage, "HTTP protocol error. 503", true)) {
      code = "503";
    }
    else if (StringUtils.contains(rawMessage, "HTTP protocol error. 504", true)) {
      code = "504";
    }
    else if (StringUtils.contains(rawMessage, "HTTP protocol error. 524", true)) {
      code = "524";
    }
    else if (StringUtils.contains(rawMessage, "We encountered an internal error.  Please retry the operation again later.", true)) {
      code = "500";
    }

    if (code != null) {
      return ErrorFactory2.createHttpException(new DataSourceException.Builder().message(rawMessage).category(ErrorCategory.HTTP)
        .property("exception.code", code).build());
    }
    return null;
  }

  /**
   * Create a context to parse the response body.
   * 
   * @param props
   * @param errResponseHeaders
   * @return topCtxt
   * @throws ConnectorException
   */
  private static ResponseReader createContext(Parameters props,
                                              String errResponseHeaders) throws ConnectorException {
    HttpRequest innerRequest = new HttpRequest();
    if (props != null) {
      innerRequest.applyRetrySettings(props);
    }

    // A null header string becomes empty, so the reader always gets text.
    return new ResponseReader(StringUtils.orDefault(errResponseHeaders, ""), innerRequest);
  }

  /**
   * Tells whether the error message says the call was interrupted or aborted.
   * 
   * @param e
   * @return true if interrupted.
   */
  static boolean isInterrupted(Exception e) {
    // The match is case-insensitive and searches for a substring anywhere in the message.
    String rawMessage = StringUtils.toLower(StringUtils.messageOf(e));
    return rawMessage.contains("interrupted") || rawMessage.contains("aborted");
  }

  /**
   * Convert the exception to ODataException.
   * 
   * @param e
   * @return converted exception
   */
  static ODataException toRuntime(Exception e) {
    // ODataException skips status mapping and is only wrapped.
    if (e instanceof ODataException) {
      return ErrorFactory2.wrap((Throwable) e);
    }

    ODataException httpError = httpStatusError(e);
    if (httpError != null) {
      return httpError;
    }
    return ErrorFactory2.wrap((Throwable) e);
  }
}
