package LorbeVel;
class SqlTypes {
}
