package LorbeVel;

/**
 * A request the MySQL side cannot serve: a data type the binary protocol does not carry, a
 * query over several databases, an operation the server version lacks.
 */
class MySqlDataException extends ODataException {
    MySqlDataException(String message) {
        super("MySQL", message);
    }
}
