package LorbeVel;

/**
 * One name = value setting of a CREATE DATABASE or CREATE USER statement (DRIVER, DBURL, VERSION,
 * PASSWORD or a driver property).
 */
class DatabaseSetting {
	String name;

	String value;
}
