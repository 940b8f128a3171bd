package LorbeVel;
class QueryRef {
}
