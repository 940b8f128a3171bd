package LorbeVel;
class RowBuffer {
}
