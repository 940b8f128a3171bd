package LorbeVel;
class ColumnLoader {
}
