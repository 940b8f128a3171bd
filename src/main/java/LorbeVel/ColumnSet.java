package LorbeVel;
class ColumnSet {
}
