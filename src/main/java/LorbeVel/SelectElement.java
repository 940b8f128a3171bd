package LorbeVel;

import java.util.Enumeration;

/** Runs the first matching case elements for a value or attribute, or the fallback element when none matches. */
public class SelectElement implements XmlNode, ThrowingConsumer
{
    static final ElementKey TAG_NAMES = new ElementKey("select","rsb:select","api:select","arc:select","switch");
    private String tagName = null;
    private FormatParser   valueExpr;
    private FormatParser   attrExpr;
    private TreeNode fallback;

    private Element tag;
    /**
     * Exactly one of value or attr must be given; any other attribute name fails construction.
     */
    public SelectElement(Element tag) throws ElementException
    {
        this.tag = tag;
  tagName = TAG_NAMES.nameOf(tag);
  int attrCount = 0;
  // for parameters
  for (Enumeration e = this.tag.attributes.elements(); e.hasMoreElements();)
  {
      XmlAttribute param = (XmlAttribute)e.nextElement();
      // attribute names are compared case-insensitively
      String attrName = param.getName();
      String attrValue = param.getValue();
      if (attrName.equalsIgnoreCase("value"))
      {
          valueExpr = new FormatParser(attrValue, this.tag);
      }  
      else
      if (attrName.equalsIgnoreCase("attr"))
      {
          attrExpr = new FormatParser(attrValue, this.tag);
      }  
      else
      {
          throw new ElementException(getTagName(), "Unknown attribute "+attrName+".", this.tag);
      }
      attrCount++;
  }
  // Neither attribute given is rejected here, after all attributes have been read.
  if (valueExpr==null && attrExpr == null) 
  {
    throw new ElementException(getTagName(), "The parameter value OR attr must be specified for "+getTagName()+".", this.tag); 
  }
  if (valueExpr != null && attrExpr != null) 
  {
    throw new ElementException(getTagName(), "Both value OR attr cannot be specified for "+getTagName()+".", this.tag); 
  }
    }

    @Override
    public void accept(CallContext2 ctx) throws ODataException
    {
        boolean isSelected = false;
        // Position is set before enter so errors raised inside are reported at this tag.
        ctx.setPosition(this.tag.position);
        ctx.enter(this);
        try
        {
            String val = evaluateValue(this, ctx);
            try
            {
                // A null value skips every case and goes straight to the fallback check.
                if (val!=null)
                {
                    for (Enumeration e = this.tag.getChildren().elements(); e.hasMoreElements();)
        {
           Element child = (Element)e.nextElement();
           // Children that are not case elements are skipped, so only cases take part in matching.
           if (!(child.node instanceof CaseElement)) 
           {
    continue;
           }
           CaseElement h = (CaseElement)child.node;
           if (!h.matches(val, ctx))
           {
    continue;
           }
           isSelected = true;
           try
           {
    h.accept(ctx);
           }
           catch (CaseBreakException ex) 
           {
    // the case ended early; the remaining cases are still checked
           }
        }
                }
                if (!isSelected && fallback!=null)
                {
    fallback.accept(ctx);
                }
            }
            catch (BreakException fex)
            {
                // a break ends the whole select
            }
        }
        catch (ODataException error)
        {
            ctx.onError(this, error);
            throw error;
        }
        finally
        {
            ctx.exit(this);
        }
    }

    /**
     * With attr, a name like "v.a" reads attribute "a" of variable "v"; with no dot the whole text
     * names an attribute of the default variable.
     */
    public static String evaluateValue(SelectElement sprop, CallContext2 ctx) throws ODataException
    {
        String val = null;
        if (sprop.valueExpr != null)
  {
        	val = sprop.valueExpr.evaluate(ctx);
  }
  else
  {
  		val = sprop.attrExpr.evaluate(ctx);
  		int sepIndex = val.indexOf('.');	
  		if (sepIndex != -1)
  		{
  			Variable v = ctx.getVariable(val.substring(0,sepIndex));
  			val = v.getAttribute(val.substring(sepIndex+1));
  		} 
  		else
  		{
  			Variable v = ctx.getDefaultVariable();
  			// Here sepIndex is -1, so substring(0) yields the whole text as the attribute name.
  			val = v.getAttribute(val.substring(sepIndex+1));
  		}
  }
        return val;
    }
    @Override
    public void addChild(Element child)
    {
        if (child.node instanceof TreeNode)
        {
            this.tag.removeChild(child);
            this.fallback = (TreeNode)child.node;
        }
    }
    public String getTagName()
    {
        return tagName;
    }
}
