package LorbeVel;
enum RowMode {
}
