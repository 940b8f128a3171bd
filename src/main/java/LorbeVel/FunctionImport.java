package LorbeVel;

import java.util.Vector;

/**
 * A function or action from OData metadata, or the function (action) import of the entity
 * container that exposes it, with its parameters and return type.
 */
public class FunctionImport {
	public String name;
	/** True for an action (which may have side effects), false for a function. */
	public boolean isSideEffecting;
	public boolean isBound;
	/** The version 3 name of isBound. */
	public boolean isBindable;
	public boolean isComposable;
	/** Set once the container declares an import of this function. */
	public boolean isImport;
	public String returnType;
	public String entitySet;
	public String entitySetPath;
	public String httpMethod;
	public Vector<OperationParameter> parameters = new Vector<OperationParameter>();
}
