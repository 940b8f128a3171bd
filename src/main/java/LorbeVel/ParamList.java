package LorbeVel;
class ParamList {
}
