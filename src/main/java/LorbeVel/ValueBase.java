package LorbeVel;
class ValueBase {
}
