package LorbeVel;
class ArrayBase {
}
