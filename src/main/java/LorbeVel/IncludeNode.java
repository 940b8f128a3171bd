package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;

public class IncludeNode implements ThrowingConsumer {
   
   /**
    * Any of these four element names is handled by this node.
    */
   static final LabelTable LABELS = new LabelTable( "include", "rsb:include", "api:include", "arc:include" );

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
         content = ItemUtils.readText((CredentialsContext)null, urlStr);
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
}
