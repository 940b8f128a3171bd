package LorbeVel;
class ColumnMetadata {
}
