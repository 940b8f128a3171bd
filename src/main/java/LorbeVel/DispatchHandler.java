package LorbeVel;

/**
 * A handler registered on an EDI group spec (ExprList); the group forwards each dispatch call to
 * every handler it holds.
 */
interface DispatchHandler {
    void dispatch(DispatchContext context, int recSock, String parentPos, int parentPos2, int recPos, int parentPos3, DataListener listener);
}
