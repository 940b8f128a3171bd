package LorbeVel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class IncludeNode implements ThrowingConsumer {
   
   /**
    * Any of these four element names is handled by this node.
    */
   static final ElementKey LABELS = new ElementKey( "include", "rsb:include", "api:include", "arc:include" );

   private Element element;	
   private String label = null;
   private FormatParser fileParser;
   /**
    * Holds both resolved RequestSender objects and raw file text, keyed by path, so the same key
    * must not be used for both kinds.
    */
   private Hashtable cache = new Hashtable();
   private String language = null;
   private String baseUri = null;

   public IncludeNode(Element element) throws ElementException {
      this.element = element;
	  label = LABELS.labelFor(element);
      baseUri = this.element.location.baseUri;
      
      boolean resolveLocalFile = false;
      Enumeration attributes = this.element.attributes.elements();

      while (attributes.hasMoreElements()) {
         XmlAttribute attribute =(XmlAttribute)attributes.nextElement();
         String name = attribute.getName();
         String value = attribute.getValue();

		// Attribute names starting with "file" or "document" both set the include source. An
		// unknown attribute rejects the whole element.
		if( name.toLowerCase().startsWith( "file" ) || name.toLowerCase().startsWith( "document" ) ) {
            fileParser = new FormatParser(value, this.element);
         }
         else if (name.startsWith("resolvelocal")) {
            if (value.toLowerCase().equals("true"))
               resolveLocalFile = true;
         }
         else if (name.startsWith("language")){
            language = value;
         }
		else
			throw new ElementException( getLabel( ), "Unknown attribute " + name + ".", this.element );
      }
      
      // With a scripting language the file is read through readContent, so an empty or missing
      // file path cannot be allowed.
      if(language != null && (fileParser == null || fileParser.toString().equals(""))) {
         throw new ElementException(getLabel(), "The file to be included must be specified when language is set.", this.element);
      }

      // The source is resolved while parsing, with no call context, so that the included uri is
      // recorded on the element context ahead of execution.
      if (resolveLocalFile && language == null && fileParser != null) {
         RequestSender rs = resolveSource(null, fileParser.toString(), true);
         if (rs != null)
            this.element.getContext().includedUri = rs.getRequest();
      }
   }

   @Override
   public void accept(CallContext2 context) throws ODataException {
	  // No operation when using scripting
      if (language != null)
         return;

	  context.enterKey( element.key);
      context.onEnter (this);
      
      try {
         IncludeNode.include(this, context);
      }
      catch (ODataException exception) {
         context.onError( this, exception) ;
         throw exception;
      }
      finally {
         context.onExit (this);
      }
   }

   /**
    * Includes the content of the file specified by the node.
    * @param node the include node
    * @param context the call context for current execution
    */
   public static void include(IncludeNode node, CallContext2 context) throws ODataException {
      // if using a scripting language, the content is expected to be
      // provided as part of the script
      if (node.language != null)
         return;
      
      // The file expression is evaluated at run time, so one node can include a different file on
      // each call.
      RequestSender rs = node.resolveSource(context, node.fileParser.evaluate(context), false);
      if (rs != null ) {
         // guard against circular includes
         if (context.state.includeStack.size() > 200) {
            throw new ElementException(node.getLabel(), "Unable to include file because scripts circular references.", node.element);
         }

         // The push and pop are paired in finally, so the stack depth stays correct when an
         // included script throws.
         context.state.includeStack.push(rs.getRequest());
         try {
            rs.send(context);
         }
         finally {
            context.state.includeStack.pop();
         }
      }
   }
   
   public String getLanguage() {
      return this.language;
   }

   public String readContent() throws ODataException {
      String urlStr = ItemUtils.resolvePath(null, baseUri, this.fileParser.toString());
      if ( cache.containsKey(urlStr) ) 
         return (String)cache.get(urlStr);
   
      Object embeddedContext = null;
      String content;
      try {
         // The text is cached by its resolved URL, so the file is read only once for each node.
         content = ItemUtils.readText((ConfigSession)null, urlStr);
      }
      catch (ODataException ex) {
         throw new ElementException (getLabel(), "Unable to read the file specified in include." + CodedException.messageOf(ex), this.element);
      }
      cache.put(urlStr, content);
      return content;
   }

   private RequestSender resolveSource(CallContext2 context, String urlPath, boolean resolveLocal) throws ElementException {
      String originalPath = urlPath;
      try {
         // The cache key is the path as passed in, taken before any home expansion or base
         // resolution.
         String cacheKey = urlPath;
         if (this.cache.containsKey(cacheKey)) {
            return (RequestSender)this.cache.get(cacheKey);
         }
         
         else if ((urlPath == null) || (urlPath.equals(""))) {
            return null;
         }

         String parentBaseUri = this.baseUri;
         if (urlPath.startsWith("compiled://")) {
            urlPath = urlPath.substring("compiled://".length( ));
         }
         
         // expand home operator (~) to a file system path
         if (urlPath.indexOf('~') != -1) {
            // A path containing ~ is expanded and not resolved against the base uri. originalPath
            // follows the expanded form.
            urlPath = ItemUtils.expandHome(context, urlPath);
            originalPath = urlPath;
         }
         // resolve the path relative to the base uri
         else if (parentBaseUri != null) 
            urlPath = ItemUtils.resolvePath(context, parentBaseUri, urlPath);

         // by default the parent name is the directory of the script path
         String scriptPath = urlPath;
         String parentClientName = ItemUtils.getDirectory(scriptPath);
         if (context != null) {
            NameValuePair nvp = ItemUtils.splitPath(context, scriptPath);
            parentClientName = nvp.value;
            scriptPath = nvp.name;
         }

         // When resolving locally, the base uri of this element stands in for the directory of the
         // script.
         if (resolveLocal)
            parentClientName = parentBaseUri;
        
         RequestSender rs = null;

         // Lookup order: when feature flag 1 is on, the known sources are checked first, then
         // loading from the path is tried, then the known sources, and last the script is parsed
         // directly.
         if (FeatureFlags.isEnabled(1))
            rs = ItemUtils.findSource(context, scriptPath, parentClientName);    
         
         if (rs == null)
            rs = ItemUtils.loadSource(context, urlPath, this.baseUri, originalPath);

         if (rs == null)
            rs = ItemUtils.findSource(context, scriptPath, parentClientName);

         // load the script directly
         if (rs == null) {
            BatchCall batchCall = new BatchCall(scriptPath, parentClientName);
            batchCall.load();
            rs = batchCall;
         }

         // a newly loaded script is inserted into the parse tree
         if (rs instanceof BatchCall && this.element != null) {
            Element childElement = ((BatchCall)rs).element;
            this.element.addChild(childElement);
            childElement.setParent(this.element);
         }

         this.cache.put(cacheKey, rs);
         return rs;
      }
      catch(Exception e){
         throw new ElementException(getLabel(), "Could not include file " + urlPath + ". " + CodedException.messageOf(e), this.element);
      }
   }

   public String getLabel() { return label; }

/******************************************************************************
 * This class implements the include element. 
 * This is a non-language specific element that includes the contents of a 
 * file in place of the include element.
 */
public static class IncludeContent
    implements ThrowingConsumer {

    static final ElementKey descriptor = 
        new ElementKey("includec", "rsb:includec", "api:includec", "arc:includec");

    // The name of this element set during initialization.
    private String name = null;
    
    // The XML element for this element.
    private Element context;

    // The path of the file to be included.
    private FormatParser pathResolver;

    // The baseUri of the element.
    private String baseUri = null;

    /**
     * Only attributes whose lowercase name starts with "file" or "document" are allowed; any other
     * attribute fails construction. If several match, the last one wins. If none match,
     * pathResolver stays null.
     */
    public IncludeContent(final Element node) 
        throws ElementException {

        context = node;
        
        name = IncludeContent.descriptor.nameFor(context);
        baseUri = context.source.baseUri;

        // Retrieve the location of the file to be included.
        for(final Enumeration i=context.attributes.elements(); i.hasMoreElements();) {

            final XmlAttribute attribute = (XmlAttribute)i.nextElement();
            final String attrName = attribute.getName();
            final String attrValue = attribute.getValue();

            if(attrName.toLowerCase().startsWith("file") ||
               attrName.toLowerCase().startsWith("document")) {
                
                pathResolver = 
                    new FormatParser(attrValue, context);
            }
            else {
                
                throw new ElementException(getName(), 
                    "Unknown attribute " + attrName + ".", context);
            }
        }
    }
    
    @Override
    public void accept(final CallContext2 ctx) 
        throws ODataException {

        ctx.setLocation(context.location);
        
        ctx.enter(this);

        try {
            //Write the contents.
            IncludeContent.writeIncludedFile(this, ctx);
        }
        catch(final ODataException e) {
            
            // The error is reported to the context and then rethrown, and leave still runs in
            // finally, so enter and leave always pair up.
            ctx.onError(this, e);

            throw e;
        }
        finally {
            ctx.leave(this);
        }
    }
    
    /* 
     * Default implementation of the logic used to write the contents of this 
     * element set during initialization.
     */
    public static void writeIncludedFile(final IncludeContent node, final CallContext2 ctx) 
        throws ODataException {

        // With no output stream, the path is never evaluated and nothing is read.
        final OutputStream out = ctx.getOutput();
        if(out == null)
            return;
        
        String includeName = node.pathResolver.evaluate(ctx);

        try {

            // An empty or null evaluated path silently includes nothing.
            if(includeName == null || includeName.equals("")) {
                return;
            }
            //Format the file name.
            final String baseUri = node.baseUri;

            // A path containing "~" is resolved as a home path and baseUri is ignored; otherwise
            // it is resolved relative to the element's source.
            if(includeName.indexOf('~')!= -1) {
                
                //Resolve the '~' in the file name.
                includeName = ItemUtils.resolveHomePath(ctx, includeName);
            }
            else if(baseUri!=null) {
                //Build the name of the file from the base URI and
                //the given file name.
                includeName = ItemUtils.resolveRelative(ctx, baseUri, includeName);
            }

            //Convert the name to a file that we can open.
            includeName = 
                ItemUtils.resolvePath(ctx, includeName);

            //Now open the file for reading.
            
            InputStream in = null;

            try {

                //Create a reader to read from the file.
                final FileOpener streamFactory = new FileOpener(ctx);

                //Open the file for reading.
                in = streamFactory.open(includeName, "r", false);

                //Read and write the contents of the file to the output stream.
                int bRead = 0;
                final byte[] inData = new byte[10240];
                // Only the bytes actually read are written, so a 3000-byte file yields a single
                // 3000-byte write from the 10240-byte buffer.
                while((bRead=in.read(inData, 0, inData.length))>0) {

                    final byte[] outData = ByteArrays.slice(inData, 0, bRead);

                    out.write(outData);
                }
            }
            finally {

                // Close failures are ignored so they cannot hide a copy error already in flight.
                try {

                    if(in!=null)
                        in.close();
                }
                catch(final Exception ignore) {
                }
            }
        }
        catch(final Exception e) {
            // Every failure, including a mapping or open error, is rewrapped with the resolved
            // file name and the element context.
            throw new ElementException(node.getName(), 
                "Could not include file " + includeName + ". " + 
                    CodedException.messageOf(e), node.context);
        }
    }

    /* 
     * Returns the name of this element set during initialization.
     */
    public String getName() {
        return name;
    }
}
}
