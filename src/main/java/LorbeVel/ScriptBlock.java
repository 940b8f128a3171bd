package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A script section element: collects conditions, error handlers, cache, finally block, info and
 * inline source from its child elements, then runs them per request.
 */
public class ScriptBlock implements XmlNode, ThrowingConsumer
{
  private static int levelThree = 3;

  private static int levelOne = 1;

  private static int levelZero = 0;

  private static int levelFive = 5;

  private static int levelFour = 4;

  private static int levelTwo = 2;

  static final ElementKey SCRIPT_TYPE = new ElementKey("script", "rsb:script", "api:script", "arc:script");

  private String name = null;

  private ResultCache cache = null;

  private Vector errorHandlers = new Vector();

  private Hashtable textByName = new Hashtable();

  private boolean ownsScript = true;

  public String operation = "*";

  private String inlineScript = null;

  public Vector children = new Vector();

  public String language = null;

  private Element owner = null;

  private Vector conditions = new Vector();

  private String httpMethods = null;

  private ScriptInfo definition = null;

  private FinallyElement finallyBlock = null;

  private String path = null;

  private String description = null;

  public ScriptBlock()
  {
    this.name = ScriptBlock.SCRIPT_TYPE.nameForPrefix("");
  }

  /**
   * Builds the block from a parsed element; a nested block is only allowed directly inside another
   * script block, and any attribute not listed below is rejected.
   */
  public ScriptBlock(Element owner)
    throws ElementException
  {
    this.owner = owner;
    String name = ScriptBlock.SCRIPT_TYPE.nameFor(owner);
    this.name = name;
    this.path = this.owner.source.path;

    // A top-level element has no parent, so the placement check is skipped.
    if (this.owner.getParent() != null)
    {
      ElementValidator.validate(this.owner.getParent());

      if (!(this.owner.getParent().node instanceof ScriptBlock))
      {
        throw new ElementException(getName(), new StringBuffer().append(getName()).append(" can not be used here.").toString(), this.owner);
      }

    }

    int count = 0;

    Enumeration enu = this.owner.attributes.elements();
    while (enu.hasMoreElements())
    {
      XmlAttribute attr = (XmlAttribute)enu.nextElement();
      String nam = attr.getName();
      String val = attr.getValue();

      // Method names are lower-cased here and later compared case-insensitively against the
      // request method.
      if (nam.equalsIgnoreCase("method"))
      {
        this.httpMethods = val.toLowerCase();

      }
      else if (nam.startsWith("lang"))
      {
        this.language = val;

      }
      else if (nam.equals("js"))
      {
        this.inlineScript = val;

        this.language = "js";
      }
      else if (nam.startsWith("python"))
      {
        this.inlineScript = val;

        this.language = nam;
      }
      else if (nam.equalsIgnoreCase("operation"))
      {
        this.operation = val;
      }
      else
      {
        throw new ElementException(getName(), new StringBuffer().append("Unknown attribute \"").append(nam).append("\".").toString(), this.owner);
      }

      count++;
    }

    // Children and cache are both empty at construction, so this hand-down of the cache only takes
    // effect if those fields are already set when the constructor runs.
    if (this.cache != null)
    {
      int iChild = 0;
      for (iChild = 0; iChild < this.children.size(); iChild++)
      {
        ScriptBlock child = (ScriptBlock)this.children.elementAt(iChild);
        if (child.cache == null) {
          child.cache = this.cache;
        }
      }
      if (iChild > 0) this.cache = null;
    }
  }

  /**
   * Only rules of kind 0 become access conditions; the caller keeps any other rule as an ordinary
   * child.
   */
  public boolean addCondition(AccessRule con)
  {
    if (con.kind != 0) return false;
    this.conditions.addElement(con);
    return true;
  }

  /**
   * A block with no info and exactly one nested script delegates entirely to that child, so only
   * the inner block is entered and reported.
   */
  @Override
  public void accept(CallContext2 callContext) throws ODataException
  {
    ScriptBlock scriptChild = getSoleChildScript();
    if (scriptChild != null)
    {
      scriptChild.accept(callContext);
      return;
    }
    callContext.setLine(this.owner.line);
    callContext.enter(this);
    try
    {
      executeOperation(this, callContext);
    }
    catch (ODataException x)
    {
      callContext.reportError(this, x);
      throw x;
    }
    finally
    {
      callContext.leave(this);
    }
  }

  /**
   * Runs one block: registers its info, checks access, filters by HTTP method, then writes info or
   * runs the body with cache, error handlers and finally.
   */
  public static void executeOperation(ScriptBlock sb, CallContext2 callContext)
    throws ODataException
  {
    // Without an info element a generated definition is used, and ownsScript is cleared so request
    // input is not read into it.
    if (sb.definition == null)
    {
      sb.definition = new ScriptInfo(sb.getName(), TextUtil.normalize(sb.path));
      sb.definition.autoGenerated = true;
      sb.ownsScript = false;
    }
    if ((sb.definition.scriptName == null) || (sb.definition.scriptName.equals(""))) {
      sb.definition.scriptName = TextUtil.normalize(sb.path);
    }
    // Only the first definition registered for a path is kept for the request.
    if (callContext.request.infos.get(TextUtil.normalize(sb.path)) == null) {
      callContext.request.infos.put(TextUtil.normalize(sb.path), sb.definition);
    }
    boolean accessAllowed = true;
    boolean forceAuthentication = true;
    // With no conditions access is open; with any condition, at least one must match.
    if (sb.conditions.size() > 0)
      accessAllowed = false;
    String auMsg = "";
    String forbMsg = "";
    Enumeration conEnum = sb.conditions.elements();
    while (conEnum.hasMoreElements())
    {
      AccessRule con = (AccessRule)conEnum.nextElement();
      if (con.matches(callContext))
      {
        accessAllowed = true;
        break;
      }
      if (!TextUtil.isNullOrEmpty(con.getAuthMessage())) {
        auMsg = con.getAuthMessage();
      }
      if (!TextUtil.isNullOrEmpty(con.getForbiddenMessage())) {
        forbMsg = con.getForbiddenMessage();
      }
    }
    // Authentication is forced only when every condition asks for it; one rule without forceAuth
    // turns it off.
    conEnum = sb.conditions.elements();
    while (conEnum.hasMoreElements())
    {
      AccessRule con = (AccessRule)conEnum.nextElement();
      if (!con.forceAuth)
      {
        forceAuthentication = false;
        break;
      }
    }
    AuthAttempt authAttempt = AuthContext.current();
    if (!accessAllowed)
    {
      // With no response to set a status on, the denial is reported only as an element error.
      if ((authAttempt == null) || (authAttempt.getResponse() == null))
      {
        throw new ElementException(ElementKey.qualify(sb.getName(), "restrict"), new StringBuffer().append("This user is not allowed access to the requested resource.").append(auMsg).toString(), sb.owner);
      }

      // A signed-in user who fails the rules gets 403; anyone else falls through to the 401
      // challenge below.
      if ((authAttempt.getUserName() != null) && (authAttempt.isAuthenticated()))
        {
          authAttempt.getResponse().setStatus(403, "Forbidden.");

          throw new ElementException(ElementKey.qualify(sb.getName(), "restrict"), new StringBuffer().append("User [").append(TextUtil.isNullOrEmpty(authAttempt.getUserName()) ? "No User" : authAttempt.getUserName()).append("] is not allowed to access to this resource. ").append(auMsg).toString(), sb.owner);
        }

        // An existing error status other than 401 is kept rather than overwritten.
        if ((authAttempt.getResponse().getStatus() < 400) || (authAttempt.getResponse().getStatus() == 401))
        {
          authAttempt.getResponse().setStatus(401, new StringBuffer().append("Access denied. ").append(auMsg).toString());
        }
        authAttempt.getResponse().commit();

        throw new AuthRequiredException(new ElementException(ElementKey.qualify(sb.getName(), "restrict"), new StringBuffer().append("Authentication is required for access to this resource. ").append(auMsg).toString(), sb.owner));
    }

    // A block whose method list does not contain the request method is skipped silently; with no
    // list or no request method it always runs.
    String method = callContext.getCurrentItem().getValue("data:httpmethod");
    if ((sb.httpMethods != null) && (method != null))
    {
      String[] methods = Tokenizer.split(sb.httpMethods, ",", true, false);
      boolean found = false;
      for (int iMethod = 0; iMethod < methods.length; iMethod++)
      {
        if (StringUtils.equalsIgnoreCase(methods[iMethod], method))
        {
          found = true;
        }
      }
      if (!found)
      {
        return;
      }
    }

    // Collects child method lists into one comma-separated string, e.g. "get" and "post, put" give
    // "get, post, put".
    if (StringUtils.isEmpty(sb.definition.getMethods()))
    {
      String fullList = "";
      for (int iChild = 0; iChild < sb.children.size(); iChild++)
      {
        ScriptBlock child = (ScriptBlock)sb.children.elementAt(iChild);
        if ((child.httpMethods != null) && (!child.httpMethods.equals("")))
        {
          if (!fullList.equals("")) {
            fullList = new StringBuffer().append(fullList).append(", ").toString();
          }
          fullList = new StringBuffer().append(fullList).append(child.httpMethods).toString();
        }
      }
      sb.definition.setMethods(fullList);
    }
    // Only the top-level block, a block under a connector, a wildcard operation, or one whose
    // operation equals its path runs or answers info.
    if ((sb.owner == null) || 
      (sb.owner.getParent() == null) || 
      (sb.owner.getParent().getTagName().equals(ElementKey.qualify(sb.getName(), "connector"))) || 
      (sb.operation.equals("*")) || 
      (sb.path.equals(sb.operation)))
    {
      if ((callContext.request.action != null) && (callContext.request.action.equals("info")))
      {
        if (sb.definition != null)
        {
          sb.definition.writeInfo(callContext);
        }
        else
        {
          String connName = callContext.request.format;

          if ((connName == null) || ((!connName.equals("iqy")) && (!connName.equals("wsdl")))) {
            throw new ElementException(sb.getName(), "Info is not available for the called operation.", sb.owner);
          }

          ScriptInfo emptyInfo = new ScriptInfo(sb.getName(), "rsbscript");
          emptyInfo.writeInfo(callContext);
        }

        // Clearing the action means info is written once, not again by nested blocks.
        callContext.request.action = null;
      }
      else
      {
        try
        {
          if (sb.cache != null)
          {
            sb.cache.accept(callContext);
            // On a cache hit the body is skipped; the finally block still runs.
            if (sb.cache.isCached())
            {
              return;
            }
          }
          if (sb.ownsScript)
          {
            AttributeItem outputItem = null;
            if ((sb.path != null) && ((sb.path.endsWith(".rsd")) || (sb.path.endsWith(".rsc"))))
            {
              outputItem = sb.definition.readResourceInput(callContext.getParameters(), callContext);
            }
            else {
              outputItem = sb.definition.readInput(callContext.getParameters(), callContext);
            }
            AttributeItem inputItem = callContext.getItem("_input");

            AttributeItem userCtx = callContext.getCurrentItem();

            int iBuiltin = 0;
            // Builtin names and values are parallel vectors read by the same index.
            for (iBuiltin = 0; (iBuiltin >= 0) && (iBuiltin < sb.definition.builtinNames.size()); iBuiltin++)
            {
              userCtx.putExtraAttribute((String)sb.definition.builtinNames.elementAt(iBuiltin), (String)sb.definition.builtinValues.elementAt(iBuiltin));
            }

            // With resetInput the shared "_input" item is emptied before this block's input is
            // added.
            if (callContext.getOptions().resetInput)
            {
              inputItem.restrictTo(null);
              inputItem.clearChildren();
            }
            inputItem.addChild(outputItem);
          }

          // Without a language the child elements run directly; a break ends the block quietly,
          // and other errors go to the error handlers before being rethrown.
          if (sb.language == null)
            try
            {
              sb.runChildren(callContext);
            }
            catch (BreakException x)
            {
            }
            catch (ODataException err)
            {
              if (!sb.handleError(err, callContext)) {
                throw err;
              }
            }
            catch (Exception err)
            {
              // Non-OData errors are wrapped with category "system" so the handlers see one
              // exception type.
              ODataException wrapped = new ODataException("system", CodedException.messageOf(err));

              if (!sb.handleError(wrapped, callContext)) {
                throw wrapped;
              }
            }
          else
          {
            if (sb.owner == null)
            {
              throw new ODataException(sb.getName(), "Compiled script doesn't support language attribute.");
            }
            String exeID = sb.language;
            // A language without a dot is mapped to an operation name, e.g. "js" becomes
            // "jsExecute"; a dotted name is used as given.
            if (sb.language.indexOf('.') == -1)
            {
              exeID = new StringBuffer().append(sb.language).append("Execute").toString();
            }
            StringBuffer sourceText = new StringBuffer();
            // Inline text of enclosing blocks for the same language comes first, then this block's
            // own code.
            sb.appendInlineText(sourceText, sb.language);
            Vector children = sb.owner.getChildren();
            // The inline attribute wins; otherwise the literal text of child print elements forms
            // the source.
            if ((sb.inlineScript != null) && (!sb.inlineScript.equals("")))
            {
              sourceText.append(sb.inlineScript);
            }
            else
            {
              Enumeration childEnum = children.elements();
              while (childEnum.hasMoreElements())
              {
                Element childA = (Element)childEnum.nextElement();
                if ((childA.node instanceof PrintElement))
                {
                  PrintElement prn = (PrintElement)childA.node;
                  prn.literal = true;
                  sourceText.append(PrintElement.renderText(prn, null));
                }
              }
            }
            AttributeItem ai = new AttributeItem();
            ai.putAttribute(sb.getName(), sourceText.toString());
            ai.putAttribute("_rsbfile", callContext.request.file);
            if (sb.definition != null)
            {
              ai.putAttribute(ElementKey.qualify(sb.getName(), "defaultprefix"), sb.definition.getDefaultPrefix());
            }
            ai.addChild(callContext.getCurrentItem());

            callContext.invoke(exeID, null, null, null, ai);
          }

          // The cache is completed with the error on failure and with null on success, so it can
          // store or discard the result.
          if (sb.cache != null)
          {
            sb.cache.closeCache(callContext, null);
          }
        }
        catch (Exception x)
        {
          if (sb.cache != null)
          {
            sb.cache.closeCache(callContext, x);
          }
          if ((x instanceof ODataException))
          {
            throw ((ODataException)x);
          }

          throw new ODataException(sb.getName(), x.getMessage(), x);
        }
        finally
        {
          sb.runFinally(callContext);
        }
      }
    }
  }

  /**
   * Runs each child element's node in document order; elements with no node are skipped.
   */
  protected void runChildren(CallContext2 callContext)
    throws ODataException
  {
    if (this.owner == null) {
      return;
    }
    Enumeration childEnum = this.owner.getChildren().elements();
    while (childEnum.hasMoreElements())
    {
      Element child = (Element)childEnum.nextElement();
      ThrowingConsumer consumer = (ThrowingConsumer)child.node;
      if (consumer != null)
      {
        consumer.accept(callContext);
      }
    }
  }

  protected void runFinally(CallContext2 callContext)
    throws ODataException
  {
    if (this.finallyBlock != null)
      this.finallyBlock.accept(callContext);
  }

  /**
   * Handlers are tried in order and stop at the first that reports the error as handled; returns
   * false if none does.
   */
  protected boolean handleError(ODataException err, CallContext2 callContext)
    throws ODataException
  {
    boolean hasBeenHandled = false;
    for (int iHandler = 0; iHandler < this.errorHandlers.size(); iHandler++)
    {
      CatchElement handler = (CatchElement)this.errorHandlers.elementAt(iHandler);
      handler.setError(err);
      handler.accept(callContext);

      if (hasBeenHandled = handler.isHandled()) break;
    }
    return hasBeenHandled;
  }

  /**
   * Recurses to the outermost script block first so outer text precedes inner text.
   */
  private void appendInlineText(StringBuffer text, String fileExt)
  {
    if (this.owner.getParent() != null)
    {
      Element owner = this.owner.getParent();
      if ((owner.node != null) && ((owner.node instanceof ScriptBlock)))
      {
        ((ScriptBlock)owner.node).appendInlineText(text, fileExt);
      }
    }

    if (this.textByName.get(fileExt) != null)
      text.append((String)this.textByName.get(fileExt));
  }

  /**
   * Like getInfo, a block with no cache of its own and a single nested script reports that child's
   * cache.
   */
  public ResultCache getCache()
  {
    if (this.owner == null) {
      return null;
    }
    Vector children = this.owner.getChildren();

    if ((this.cache == null) && (children.size() == 1) && ((((Element)children.elementAt(0)).node instanceof ScriptBlock)))
    {
      return ((ScriptBlock)((Element)children.elementAt(0)).node).getCache();
    }

    return this.cache;
  }

  public ScriptInfo getInfo()
  {
    if (this.owner != null)
    {
      Vector children = this.owner.getChildren();
      if ((this.definition == null) && (children.size() == 1) && ((((Element)children.elementAt(0)).node instanceof ScriptBlock)))
      {
        return ((ScriptBlock)((Element)children.elementAt(0)).node).getInfo();
      }
      // A null definition is returned as is, without collecting child methods.
      if (this.definition == null)
      {
        return this.definition;
      }
      String fullList = "";
      for (int iChild = 0; iChild < this.children.size(); iChild++)
      {
        ScriptBlock child = (ScriptBlock)this.children.elementAt(iChild);
        if ((child.httpMethods != null) && (!child.httpMethods.equals("")))
        {
          if (!fullList.equals("")) {
            fullList = new StringBuffer().append(fullList).append(", ").toString();
          }
          fullList = new StringBuffer().append(fullList).append(child.httpMethods).toString();

          this.definition.addMethod(child.httpMethods, child.owner);
        }
      }

      this.definition.setMethods(fullList);
    }
    return this.definition;
  }

  public String getPath()
  {
    return this.path; } 
  /**
   * Error handlers, info, cache, accepted conditions and finally are removed from the element tree
   * and held here, so runChildren never runs them as ordinary children.
   */
  @Override
  public void addChild(Element element) throws ElementException {
    if ((element.node instanceof CatchElement))
    {
      this.owner.removeChild(element);
      this.errorHandlers.addElement(element.node);
    }
    else if ((element.node instanceof InfoElement))
    {
      // Info, cache and finally may each appear only once per section.
      if (this.definition != null)
      {
        throw new ElementException(getName(), new StringBuffer().append(ElementKey.qualify(getName(), "info")).append(" can not be repeated within a ").append(getName()).append(" section.").toString(), this.owner);
      }

      this.definition = ((InfoElement)element.node).getInfo();
      // User or role restrictions in the info become an access condition for this block's path.
      if ((this.definition != null) && ((!TextUtil.isNullOrEmpty(this.definition.restrictUsers)) || (!TextUtil.isNullOrEmpty(this.definition.restrictRoles))))
      {
        addCondition(new AccessRule(this.definition.restrictUsers, this.definition.restrictRoles, getRequestPath()));
      }
      this.owner.removeChild(element);
    } else if ((element.node instanceof ScriptBlock)) {
      ScriptBlock child = (ScriptBlock)element.node;
      this.children.addElement(child);
    } else if ((element.node instanceof ResultCache))
    {
      if (this.cache != null)
      {
        throw new ElementException(getName(), new StringBuffer().append(ElementKey.qualify(getName(), "cache")).append(" can not be repeated within a ").append(getName()).append(" section.").toString(), this.owner);
      }

      this.cache = ((ResultCache)element.node);
      this.owner.removeChild(element);
    }
    else if ((element.node instanceof AccessRule))
    {
      boolean added = addCondition((AccessRule)element.node);
      if (added)
        this.owner.removeChild(element);
    }
    else if ((element.node instanceof FinallyElement))
    {
      if (this.finallyBlock != null)
      {
        throw new ElementException(getName(), new StringBuffer().append(ElementKey.qualify(getName(), "finally")).append(" can not be repeated within a ").append(getName()).append(" section.").toString(), this.owner);
      }

      this.finallyBlock = ((FinallyElement)element.node);
      this.owner.removeChild(element);
    }
    else if ((element.node instanceof InlineSource))
    {
      InlineSource inline = (InlineSource)element.node;
      String lang = inline.getLanguage();

      if (lang != null)
      {
        String source = inline.getSource();

        // Several inline sources for one language are concatenated in order.
        if (source != null)
          if (this.textByName.containsKey(lang))
          {
            String val = (String)this.textByName.get(lang);
            this.textByName.put(lang, new StringBuffer().append(val).append(source).toString());
          }
          else
          {
            this.textByName.put(lang, source);
          }
      }
    }
  }

  private ScriptBlock getSoleChildScript()
  {
    Vector children = this.owner.getChildren();

    if ((this.definition == null) && (children.size() == 1) && ((((Element)children.elementAt(0)).node instanceof ScriptBlock)))
    {
      return (ScriptBlock)((Element)children.elementAt(0)).node;
    }
    return null; } 
  public String getName() {
    return this.name; } 
  public void setDescription(String description) { this.description = description; }

  public String getRequestPath()
  {
    return this.path;
  }

  /**
   * Keeps the cache and every condition on the same path as this block.
   */
  public void setPath(String path) {
    this.path = path;
    if (this.cache != null) {
      this.cache.setSourcePath(path);
    }
    if (this.conditions != null)
      for (int i = 0; i < this.conditions.size(); i++)
      {
        AccessRule temp = (AccessRule)this.conditions.get(i);
        temp.setPath(path);
      }
  }
}
