package LorbeVel;
class ColumnArrayMetadata {
}
