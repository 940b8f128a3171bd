package LorbeVel;
class EmptyResultSet {
}
