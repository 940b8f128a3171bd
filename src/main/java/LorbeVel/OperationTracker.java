package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Support for capturing of operations
 *
 */
class OperationTracker implements RequestHandler3
{
	private Vector operations = new Vector();
	private StringBuffer opText = new StringBuffer();
	private XmlNamespaceDeclaration symbols = new XmlNamespaceDeclaration();
	private Hashtable aliases = new Hashtable();
	private OperationInfo currentTable = null;
	public AttributeItem rootNode = null;

	/**
	 * Store a copy of the visited node.
	 */
	@Override
	public void visit(CallContext2 session, AttributeItem node) throws ODataException
	{
		// Each visit stores a deep copy, so later changes to the node do not alter the recorded
		// operation.
		AttributeItem store = AttributeItem.deepCopy(node, false);
		operations.add(store);
	}

	/**
	 * Track the root node and the current operation of the session.
	 */
	@Override
	public void handle(CallContext2 session) throws ODataException
	{
		// The root is captured once, from the first handled session.
		if(this.rootNode == null)
		{
			this.rootNode = session.getRootElement();
		}

		if(session.state.scriptStack.size() > 0)
		{
			ScriptBlock script = (ScriptBlock)session.state.scriptStack.peek();
			if(script != null)
			{
				this.currentTable = script.getInfo();
			}
		}
		else
		{
			// Without an active script the operation is found by the root's "_opname" value; this
			// needs rootNode, which the first handle call sets.
			String opname = this.rootNode.getFirstValue("_opname", false);
			if(opname != null)
			{
				this.currentTable = (OperationInfo)session.state.infoByName.get(opname);
			}
		}
	}
}
