package LorbeVel;
class ColumnDescriptor {
}
