package LorbeVel;

import java.util.Vector;

/**
 * Formats a value or a named attribute through a named formatter, extractor or feed formatter.
 * When no name is given, the default one is used.
 */
class ValueFormatter
{
    private static Formatter defaultFormatter = new FirstStringFunction();
    private static FeedFormatter defaultFunction = new DefaultFeedFormatter();
    private static ValueExtractor defaultExtractor = new DefaultValueExtractor();
    private Vector parameters;
    private String[] evaluatedParameters;
    private String formatName;
    private String description = "";
    private Element element;

    public ValueFormatter(Element e, String description)
        throws ElementException
    {
        this.element = e;
        this.description = description;
    }

    /**
     * A format name is required here; the other constructor leaves it null so that the defaults
     * apply.
     */
    public ValueFormatter(String format, Vector params, String description, Element e)
        throws ElementException
    {
        if ((format != null) && (format.length() > 0))
        {
            this.element = e;
            this.formatName = format;
            this.parameters = params;
            this.description = description;
        }
        else
            throw new ElementException("rsb:format", "Malformed formatter, null formatter.", e);
    }

    /**
     * Re-evaluated on every call, because parameter expressions depend on the call context.
     */
    private void evaluateParameters(CallContext2 context)
        throws ODataException
    {
        if (this.parameters == null) {
            return;
        }
        this.evaluatedParameters = new String[this.parameters.size()];
        for (int i = 0; i < this.parameters.size(); i++) {
            this.evaluatedParameters[i] = ((FormatParser)this.parameters.elementAt(i)).evaluate(context);
        }
    }

    /**
     * type 2 formats the values of a named attribute, type 3 extracts from the whole item, and
     * type 4 formats the items of a feed. Any other type returns an empty string. Every failure is
     * rethrown as an ElementException that carries the formatter id and its parameters.
     */
    public String evaluate(CallContext2 context, AttributeItem fi, boolean profileOnly, String name, int type)
        throws ODataException
    {
        try
        {
          String value = "";
          evaluateParameters(context);
          if (type == 2)
          {
            KeyInfo2 parsedName = ItemUtils.parseKey(name, true);
            if (parsedName == null) {
              throw new ElementException("rsb:format", "Attempt to reference the value of an attribute using an invalid name " + name, this.element);
            }
            if (parsedName.hasPrivate)
            {
              ValueExtractor ve = this.formatName == null ? defaultExtractor : context.getExtractor(this.formatName);
              AttributeItem newFi = null;
              // With profileOnly set and both source and name parts equal to "*", the item is used
              // as it stands and no select is made.
              if ((profileOnly) && ((parsedName.source == null) || (parsedName.source.equals("*"))) && (parsedName.passphrase.equals("*"))) {
                newFi = fi;
              } else {
                newFi = fi.select(name, profileOnly);
              }
              value = ve.extract(new FeedItemWrapper(newFi), this.evaluatedParameters);
            }
            else
            {
              Formatter formatter = this.formatName == null ? defaultFormatter : context.getFormatter(this.formatName);
              String[] arguments = null;
              Vector parameters = fi.getValues(parsedName.source == null ? parsedName.passphrase : new StringBuilder().append(parsedName.source).append(":").append(parsedName.passphrase).toString(), profileOnly);
              if (parsedName.isPublic)
              {
                // The index is 1-based. An index past the value count yields a single null
                // argument rather than an error.
                if ((parameters == null) || (parameters.size() < parsedName.algorithm))
                {
                  arguments = new String[1];
                  arguments[0] = null;
                }
                else
                {
                  arguments = new String[1];
                  // Index -1 asks for the count of values, written as a decimal string.
                  if (parsedName.algorithm == -1)
                  {
                    if (parsedName.name != null) {
                      throw new ElementException("rsb:format", "Invalid array suffix " + parsedName.name, this.element);
                    }
                    arguments[0] = new StringBuilder().append("").append(parameters.size()).toString();
                  }
                  else {
                    arguments[0] = ((String)parameters.elementAt(parsedName.algorithm - 1));
                  }
                }
              }
              else if (parameters == null)
              {
                arguments = new String[1];
                arguments[0] = null;
              }
              else
              {
                arguments = new String[parameters.size()];
                for (int i = 0; i < parameters.size(); i++) {
                  arguments[i] = ((String)parameters.elementAt(i));
                }

              }

              value = formatter.format(arguments, this.evaluatedParameters);
            }
          }
          else if (type == 3)
          {
            ValueExtractor ve = this.formatName == null ? defaultExtractor : context.getExtractor(this.formatName);
            value = ve.extract(new FeedItemWrapper(fi), this.evaluatedParameters);
          }
          else if (type == 4)
          {
            FeedFormatter functionObj = this.formatName == null ? defaultFunction : context.getFeedFormatter(this.formatName);
            Vector urls = (Vector)context.feeds.get(fi.getValue(name));
            if ((urls == null) || (urls.size() == 0)) {
              throw new ElementException("rsb:format", "No feed url found in :" + name, this.element);
            }
            value = functionObj.formatFirst(new FeedItemWrapper((AttributeItem)urls.elementAt(0)), this.evaluatedParameters);
            // The first item goes through formatFirst with the parameters, the rest through
            // formatNext, and then finish's output is appended.
            for (int i = 1; i < urls.size(); i++) {
              value = value + functionObj.formatNext(new FeedItemWrapper((AttributeItem)urls.elementAt(i)));
            }
            value = value + functionObj.finish();
          }
          return value; } catch (Exception ex) {
          // The id has the form "[ name | format(\"p1\", \"p2\") ]". Each parameter is evaluated
          // again, and one that fails is shown in FAILED markers so the message can still be
          // built.
          boolean defaultFormatterUsed = false;
          String id = "[ " + name;
          if (this.formatName == null)
          {
            id = id + " ]";
            defaultFormatterUsed = true;
          }
          else {
            id = id + " | " + this.formatName;
          }
          String parameters = "";
          if (this.parameters != null)
          {
            parameters = parameters + "(";
            for (int i = 0; i < this.parameters.size(); i++)
            {
              if (i == 0)
              {
                parameters = parameters + "\"";
              }
              else
              {
                parameters = parameters + ", \"";
              }

              try
              {
                parameters = parameters + ((FormatParser)this.parameters.elementAt(i)).evaluate(context);
              }
              catch (Exception ex2)
              {
                parameters = parameters + " FAILED -> " + ((FormatParser)this.parameters.elementAt(i)).toString() + " <- FAILED ";
              }
              parameters = parameters + "\"";
            }
            parameters = parameters + ")";
          }
          id = id + parameters;
          if (!defaultFormatterUsed)
          {
            id = id + " ]";
          }
          throw new ElementException("rsb:format", new StringBuilder().append("Formatter ").append(id).append(" failed in the evaluation of ").append(this.description.trim()).append(". The error was:\n").append(CodedException.messageOf(ex)).toString(), this.element);
        }
    }

    /**
     * Uses the named formatter, or the default one when formatName is null.
     */
    public String evaluateValue(CallContext2 context, String value)
        throws ODataException
    {
        try
        {
            evaluateParameters(context);
            Formatter formatter = this.formatName == null ? defaultFormatter : context.getFormatter(this.formatName);
            String[] argument = new String[1];
            argument[0] = value;
            return formatter.format(argument, this.evaluatedParameters);
        }
        catch (Exception ex)
        {
        	throw buildValueError(context, value, ex);
        }
    }

    private ElementException buildValueError(CallContext2 context, String value, Exception ex)
    {
        // Without a format name the message names the default formatter; the field stays null.
        String label = this.formatName;
        if (label == null) {
            label = "[] - ValueOf";
        }
        String params = "";
        if (this.parameters != null)
        {
            for (int i = 0; i < this.parameters.size(); i++)
            {

                try
                {
                    params = new StringBuilder().append(params).append("\n").toString();
                    params = new StringBuilder().append(params).append(((FormatParser)this.parameters.elementAt(i)).evaluate(context)).toString();
                }
                catch (Exception ex2)
                {
                    params = new StringBuilder().append(params).append("Unable to evaluate: ").append(((FormatParser)this.parameters.elementAt(i)).toString()).toString();
                }
            }
        }
        return new ElementException("rsb:format", new StringBuilder().append("Formatter ").append(label).append(" failed in the evaluation of ").append(this.description.trim()).append(". The error was:\n").append(CodedException.messageOf(ex)).append("\n").append("Value: ").append(value).append("\n").append("Parameters: ").append(params).toString(), this.element);
    }

    public String invokeStatic(CallContext2 context, String namespace, String functionName)
        throws ODataException
    {
        try {
            evaluateParameters(context);
            if (namespace == null) {
                namespace = new StringBuilder().append("RSSBus.RsbOps".toLowerCase()).append(".RSBFunctions").toString();
            }
            // The result is turned into a string, and null stays null.
            Object result = context.callStatic(namespace, functionName, this.evaluatedParameters);
            return result == null ? null : result.toString();
        } catch (Exception ex) {
            throw buildStaticError(context, namespace, functionName, ex);
        }
    }

    private ElementException buildStaticError(CallContext2 context, String namespace, String functionName, Exception ex)
    {
        String id = "[ " + namespace + "." + functionName;
        String parameters = "";
        if (this.parameters != null)
        {
            parameters = parameters + "(";
            for (int i = 0; i < this.parameters.size(); i++)
            {
                if (i == 0)
                {
                    parameters = parameters + "\"";
                }
                else
                {
                    parameters = parameters + ", \"";
                }

                try
                {
                    parameters = parameters + ((FormatParser)this.parameters.elementAt(i)).evaluate(context);
                }
                catch (Exception ex2)
                {
                    parameters = parameters + " FAILED -> " + ((FormatParser)this.parameters.elementAt(i)).toString() + " <- FAILED ";
                }
                parameters = parameters + "\"";
            }
            parameters = parameters + ")";
        }
        id = id + parameters;
        id = id + " ]";
        return new ElementException("rsb:format", new StringBuilder().append("Static function ").append(id).append(" failed in the evaluation of ").append(this.description.trim()).append(". The error was:\n").append(CodedException.messageOf(ex)).toString(), this.element);
    }
}
