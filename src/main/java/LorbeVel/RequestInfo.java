package LorbeVel;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Stand-in: the HTTP request of the web host a script is served for (see RequestInfoHolder). The
 * driver serves scripts for no web host.
 */
interface RequestInfo {
	HttpServletRequest getRequest();
}
