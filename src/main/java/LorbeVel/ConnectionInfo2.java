package LorbeVel;

/**
 * Name, value, type and description of a single connection setting.
 */
class ConnectionInfo2 {
	String name;
	String value;
	String type;
	String description;
}
