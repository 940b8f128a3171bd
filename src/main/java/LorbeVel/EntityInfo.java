package LorbeVel;

/**
 * Description of an entity that a ResultSink is told about.
 */
class EntityInfo {
}
