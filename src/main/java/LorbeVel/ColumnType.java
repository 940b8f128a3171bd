package LorbeVel;
class ColumnType {
}
