package LorbeVel;
class Cursor2 {
}
