package LorbeVel;

/**
 * How the request for a url is to be made instead of the default GET: its HTTP method (POST or
 * PUT send the call's body).
 */
class RequestOverride {
	String method = null;
}
