package LorbeVel;

/**
 * Stand-in for the script runner that value bindings belong to: nothing in this tree creates a
 * binding or says more of its runner, so this keeps only the data current in the script, which a
 * binding records when it is made.
 */
class ScriptRunner
{
	/** The data the script is working on. */
	Object currentData;
}
