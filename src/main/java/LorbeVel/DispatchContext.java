package LorbeVel;

/**
 * The context an EDI group spec (ExprList) passes to its dispatch handlers.
 */
interface DispatchContext {
}
