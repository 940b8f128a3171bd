package LorbeVel;

/**
 * Reads a resource named by the "uri" attribute, or emits the "text" attribute as is, pushing
 * output to responseSink; errors from sink writes are held in pendingException and thrown after
 * cleanup.
 */
public class ResourceLoader {

   protected RequestHandler2 handler = null;
   ContentTypeHeaderWriter streamingHandler;
   protected JsonBase responseSink;
   protected ODataException pendingException = null;
   private boolean closed = false;
   private ErrorResponseHandler resultChecker;

   protected void loadData(ConfigSession userIo) throws ODataException {
      SchemaAccess adapter = (SchemaAccess)userIo.getObject("connection");
      String topology = userIo.getProperty("filelocation");
      String key = userIo.getProperty("uri");
      String cmd = userIo.getProperty("text");
      boolean receiver = StringUtils.toBoolean(userIo.getProperty("ignorecontenttype"), false);
      // The flag is inverted: parsedata defaults to true, so length is true only when parsedata is
      // explicitly false.
      boolean length = !StringUtils.toBoolean(userIo.getProperty("parsedata"), true);
      // At least one of uri or text is needed; when both are set, uri wins and text is ignored.
      if(StringUtils.isEmpty(key) && StringUtils.isEmpty(cmd)) {
         throw ErrorFactory2.create(new ErrorInfo(ErrorCategory.DATA_SOURCE, "The uri or text attribute must be specified."));
      } else if(!StringUtils.isEmpty(key)) {
         boolean wasException = false;


         try {
            StorageProvider schemeType = StorageTypes.storageTypeFromUri(key, adapter);
            if(schemeType == SchemeType.UNRESOLVED) {
               throw ErrorFactory2.create(new ErrorInfo(ErrorCategory.DATA_SOURCE, 327683, "Could not resolve URI " + key + ", check that a file exists there"));
            }

            // A relative URI is resolved against filelocation before it is stored as the "URI"
            // property.
            if(schemeType == SchemeType.RELATIVE) {
               key = StringUtils.joinPath(topology, StringUtils.toPath(key));
            }

            ConnectionProperties properties = (ConnectionProperties)userIo.getRootConfig();
            StringUtils.copyParameters(userIo.getConfig(), properties, false);
            properties.put("URI", key);
            PathUtils.prepareConnection(userIo, properties, (Connection2)adapter);
            DataSession session = new DataSession(userIo, properties);
            // With a sink, the result-code, success-code and error-message paths are copied into
            // options so the checker can inspect responses; without one, an ErrorHandler is
            // attached only when parsing is disabled.
            if(this.responseSink != null) {
               properties.put("errorcodepath", properties.get("resultcodexpath"));
               properties.put("successstatuscode", properties.get("resultsuccesscode"));
               properties.put("errormessagepath", properties.get("errormsgxpath"));
               this.resultChecker = new ErrorResponseHandler(properties);
               this.responseSink.setListener(this.resultChecker);
               session.setListener(this.responseSink);
            } else if(length) {
               session.setListener(new ErrorHandler(this));
            }

            // Only HTTP and HTTPS go through the streaming writer, which honours
            // ignorecontenttype; other schemes open without it.
            if(schemeType != SchemeType.HTTP && schemeType != SchemeType.HTTPS) {
               this.handler = session.execute();
            } else {
               this.streamingHandler = new ContentTypeHeaderWriter(session, this.responseSink);
               this.streamingHandler.closeStreams(receiver);
               this.handler = session.executeWith(this.streamingHandler);
            }

            StorageNode entryRequest = new StorageNode(session.getAuthMode(), session.getInternalPath());
            this.handler.run(entryRequest);
            // Checked after processing so an error detected by the result checker surfaces from
            // this call.
            this.checkError();
         } catch (Exception ex) {
            wasException = true;
            // Once close() has run, a failure here is treated as the result of cancelling and is
            // not rethrown; the finally block may still throw a pending sink error.
            if(this.closed) {
               // a failure after close() is dropped, but a pending error is still reported
               wasException = false;
               return;
            }

            throw ErrorFactory2.wrap((Throwable)ex);
         } finally {
            // The handler is always released, whether processing succeeded, failed or was
            // cancelled.
            this.cleanup();
            // A stored sink error is thrown only when no other exception is already propagating,
            // so it never hides the original failure.
            if(!wasException && this.pendingException != null) {
               throw this.pendingException;
            }

         }

      } else {
         this.writeText(cmd);
         this.finish();
      }
   }

   /**
    * Idempotent: the closed flag is set before finishing and cancelling, so a second call does
    * nothing and loadData can tell a cancel from a real failure.
    */
   public void close() {
      if(!this.closed) {
         try {
            this.closed = true;
            this.finish();
            if(this.handler != null) {
               this.handler.close();
            }
         } catch (Exception ignored) {
            ;
         }

      }
   }

   /**
    * Write failures are kept in pendingException instead of thrown, so output can continue and the
    * error is reported later.
    */
   public void writeText(String string) {
      try {
         if(this.responseSink != null) {
            this.responseSink.write(string);
         }
      } catch (ODataException ex) {
         this.pendingException = ex;
      }

   }

   public void finish() {
      try {
         this.checkError();
         if(this.responseSink != null) {
            this.responseSink.complete();
         }
      } catch (ODataException ex) {
         this.pendingException = ex;
      } catch (Exception ex) {
         this.pendingException = new ProtocolException(ex);
      }

   }

   /**
    * A result-checker error is raised only if no sink error is already pending, so the first error
    * recorded is the one reported.
    */
   private void checkError() throws ODataException {
      if(this.pendingException == null && this.resultChecker != null) {
         ODataException otherException = this.resultChecker.build();
         if(otherException != null) {
            throw otherException;
         }
      }

   }

   private void cleanup() {
      if(this.handler != null) {
         this.handler.reset();
      }

   }
}
