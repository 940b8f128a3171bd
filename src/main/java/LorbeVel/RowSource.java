package LorbeVel;
class RowSource {
}
