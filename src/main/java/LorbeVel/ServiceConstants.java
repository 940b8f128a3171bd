package LorbeVel;

/**
 * Where OData services put their errors: {"error":{"code":..,"message":..}} in OData 4 and
 * {"odata.error":{"code":..,"message":{"value":..}}} in OData 2/3.
 */
final class ServiceConstants {

  /** Path of the error code in an OData 4 JSON error. */
  static final String ERROR_PATH = "/json/error/code";

  /** Path of the error message in an OData 4 JSON error. */
  static final String MESSAGE_PATH = "/json/error/message";

  /** The error message paths registered on a connection (errormessagepath). */
  static final String[] PROPERTY_NAMES = new String[] {
    "/json/error/message/value", "/json/error/message", "/json/odata.error/message/value"
  };

  /** The error code paths registered on a connection (errorcodepath). */
  static final String[] PROPERTY_DEFAULTS = new String[] {
    "/json/error/code", "/json/odata.error/code"
  };

  private ServiceConstants() {
  }
}
