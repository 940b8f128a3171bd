package LorbeVel;

import java.util.Vector;

/**
 * Adapts an operation, given as SQL or as an object, to a data source that executes it and passes
 * rows on to the next node.
 */
public class OperationWrapper implements TreeVisitor, RowListener
{

  private String displayName;
  private String query;
  private String sql = "";
  private String path = "";
  private AttributeItem parameters = new AttributeItem();
  private AuthUrlAware operation;
  private OperationHandler handler = null;
  private TreeVisitor next = null;
  
  public OperationWrapper(String sql)
    throws ODataException
  {
    this.sql = sql;

    query = PathUtil.parse(sql, parameters);
    displayName = query;
  }

  public OperationWrapper(AuthUrlAware operation)
    throws ODataException
  {
    this.operation = operation;
    
    query = PathUtil.nameOf(operation);
    // The object form is always shown under this fixed display name.
    displayName = "RSBOperation";
  }
  
  @Override
  public void handle(CallContext2 context, boolean reset)
    throws ODataException
  {
    // Parameters are rebuilt on every call so values from a previous run are not kept.
    parameters = new AttributeItem();

    // With the SQL form the operation is looked up on first use and then kept; path is always ""
    // here.
    if (operation == null)
    {
      operation = context.findOperation(query);
    }
    if (sql.length() > 0)
      PathUtil.parse(sql + path, parameters);

    execute(operation, context);
  }
  
  private void dispatchOperation(AuthUrlAware operation, OperationContext context) throws ConnectorException
  {
    // An operation registered with Driver2 is not run: a copy of the current item is set as its
    // input and one row is emitted for each of its instances.
    int taskIndex = Driver2.indexOf(operation);
    if(taskIndex != -1)
    {
      FeedItemWrapper itemWrapper = (FeedItemWrapper) context.getSettings();
      AttributeItem inputCopy = itemWrapper.getItem().subset("*", true);
      Driver2.setParams(new FeedItemWrapper(inputCopy), taskIndex);
      Parameters[] taskInstances = Driver2.getParams(taskIndex);
      for(int i = 0; i < taskInstances.length; i++)
      {
        ConnectionProperties props = (ConnectionProperties) taskInstances[i];
        StringUtils.copyParameters(props, context.getSettings(), true);
        context.save();
      }
      return;
    }
    InterruptCallback callback = null;
    // Tasks register with the interrupt callback only while they run; the finally block
    // unregisters them even when run throws.
    if(operation instanceof Task && context.getAttribute("interruptcallback") != null)
    {
      callback = (InterruptCallback) context.getAttribute("interruptcallback");
      callback.register((Task) operation);
    }
    try
    {
      operation.configure(context);
    }
    finally
    {
      if(callback != null)
        callback.unregister((Task)operation);
    }
  }

  public void execute(AuthUrlAware operation, CallContext2 context)
    throws ODataException
  {
    // Create the operation handler on first use.
    if (handler == null)
    {
      handler = new OperationHandler(null, displayName);

      String body = operation.getAuthUrl();
      if (body != null)
        handler.setBodies(new String[] { body });
    }

    if (context.request.action != null && context.request.action.equals("info"))
      handler.describe(context);
    else
    {
      parameters.addAll(context.getParameters());
      AttributeItem ele = handler.process(parameters, context);
      // When the handler does not consume the parameters they are attached to its result element.
      if (!handler.consumesParameters)
        ele.addChild(parameters);

      FeedItemWrapper itemWrapper = new FeedItemWrapper(ele);
      FeedItemWrapper inputWrapper = new FeedItemWrapper(context.getInput());
      FeedItemWrapper outputWrapper = new FeedItemWrapper(context.getOutputItem());

      AttributeItem output = context.getOutputItem();
      String prefix = handler.getPrefix();

      // Capture the next node in the tree.
      next = context.getNext();

      // Check if there is a selected operation.
      if (!PathUtil.isEmpty(prefix))
        // Add the prefix to the input element.
        inputWrapper.setPrefix(prefix);

      try
      {
        // Set the _path column on the output.
        output.putAttribute("_path", (String)context.paths.peek());
            
        dispatchOperation(operation, new OperationContext(context, inputWrapper, itemWrapper, outputWrapper, this));
      }
      catch (Exception ex)
      {
        // Config and operation errors pass through; other connector errors keep their code or get
        // one derived from the query, and any other exception is wrapped.
        if (ex instanceof ElementException)
          throw (ElementException)ex;        
        else if (ex instanceof OperationException)
          throw (OperationException)ex;
        else if (ex instanceof ConnectorException)
        {
          if (((ConnectorException)ex).getSource() == null || ((ConnectorException)ex).getSource().length() == 0)
            throw new ODataException(PathUtil.errorCode(query), ((ConnectorException)ex).getMessage(), ex);
          else
            throw new ODataException(((ConnectorException)ex).getSource(), ex.getMessage(), ex);
        }
        else
          throw new ODataException(PathUtil.errorCode(query), ex.getMessage(), ex);
      }
      finally
      {
        // Clean up the path column.
        output.putValues("_path", (Vector)null);
      }
    }
  }

  @Override
  public void visit(CallContext2 context, AttributeItem element)
    throws ODataException
  {
    if (this.next != null)
    {
      AttributeItem input = context.getCurrentRow();
      AttributeItem output = context.getOutputItem();

      // The output is attached under the current row only when they are different elements, so a
      // row never becomes its own child.
      if (input != output)
      {
        input.addChild(output);
      }

      this.next.visit(context, element);
    }
  }
}
